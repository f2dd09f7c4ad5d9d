/*
 * When the page is trusted, the request goes to HealthConnectApi34Helper on API 34 and above, and
 * older versions get a fixed result through postJsCallback.
 */
package com.talvifen.journal.internal;

import android.os.Build;

import com.talvifen.journal.MainActivity;

/**
 * Requests Health Connect permissions for the bridge's activity; below API 34 reports
 * that permissions were not granted.
 */
public final class RequestHealthPermissionsTask implements Runnable {
    public final JsBridge host;
    /**
     * Passed unchanged to requestHealthPermissions.
     */
    public final boolean openSettings;

    public RequestHealthPermissionsTask(JsBridge host, boolean openSettings) {
        this.host = host;
        this.openSettings = openSettings;
    }

    @Override
    public void run() {
        // An untrusted page gets no callback at all, not even a denial.
        if (!MainActivity.isTrustedPage(host.activity)) {
            return;
        }
        if (Build.VERSION.SDK_INT < 34) {
            // The legacy result is a constant JSON payload with platform "android_legacy".
            MainActivity.postJsCallback("__onNativeHealthPermissionsResult",
                    "{\"platform\":\"android_legacy\",\"granted\":false}");
            return;
        }
        MainActivity.HealthConnectApi34Helper.requestHealthPermissions(host.activity, openSettings);
    }
}
