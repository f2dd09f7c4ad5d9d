/*
 * Reports a health-permission result to the page through the "__onNativeHealthPermissionsResult"
 * callback. When health sync was requested on API 34 or higher, it then starts a Health Connect
 * metrics read.
 */
package com.talvifen.journal.internal;

import android.os.Build;

import com.talvifen.journal.MainActivity;
import com.talvifen.journal.MainActivity.HealthConnectApi34Helper;

public final class HealthPermissionsResultTask implements Runnable {
    public final MainActivity activity;
    public final boolean granted;
    public final boolean healthSync;
    public HealthPermissionsResultTask(MainActivity activity, boolean granted, boolean healthSync) {
        this.activity = activity;
        this.granted = granted;
        this.healthSync = healthSync;
    }

    @Override
    public void run() {
        // On API 34+ the helper builds the full status JSON. Below that, a minimal object is sent,
        // such as {"platform":"android_health_connect","granted":false}.
        MainActivity.postJsCallback("__onNativeHealthPermissionsResult",
        Build.VERSION.SDK_INT >= 34
        ? HealthConnectApi34Helper.getHealthSyncStatusJson(activity)
        : "{\"platform\":\"android_health_connect\",\"granted\":" + (granted ? "true" : "false") + "}");
        if (Build.VERSION.SDK_INT >= 34 && healthSync) {
        // The last-read timestamp is reset to 0 right before the read is started.
        HealthConnectApi34Helper.sLastReadMetricsMs = 0;
        HealthConnectApi34Helper.readHealthMetricsFromHealthConnect(activity);
        }
    }
}
