/*
 * Static wrappers for the three-argument startForeground and for WebSettings.setForceDark. The
 * rest-timer service posts notification 1001 with the special-use type, and the upload service
 * posts 1004 with the data-sync type.
 */
package com.talvifen.journal.internal;

import android.app.Notification;
import android.webkit.WebSettings;

import com.talvifen.journal.MainActivity.RestTimerService;
import com.talvifen.journal.MainActivity.VideoUploadService;

// Wrappers for the services' foreground starts and the WebView force-dark setting.
public abstract class ServiceHelpers {

    public static void startRestTimerForeground(RestTimerService svc, Notification n) {
        // The id 1001 differs from the upload id 1004, so the two services keep separate
        // notifications.
        svc.startForeground(1001, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static void startUploadForeground(VideoUploadService svc, Notification n) {
        svc.startForeground(1004, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    public static void disableForceDark(WebSettings ws) {
        // Turns off forced darkening so the page is rendered with its own colors.
        ws.setForceDark(WebSettings.FORCE_DARK_OFF);
    }
}
