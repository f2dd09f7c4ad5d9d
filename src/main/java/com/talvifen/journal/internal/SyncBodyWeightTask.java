/*
 * Forwards one weight reading, with body fat and timestamp, to HealthConnectApi34Helper when the
 * page is trusted.
 */
package com.talvifen.journal.internal;

import android.os.Build;

import com.talvifen.journal.MainActivity;

/**
 * Syncs a body-weight entry to Health Connect on API 34 and above.
 */
public final class SyncBodyWeightTask implements Runnable {
    public final JsBridge host;
    /**
     * These values are forwarded unchanged; nothing in this class checks them.
     */
    public final double weight;
    public final double bodyFat;
    public final long timestampMs;

    public SyncBodyWeightTask(JsBridge host, double weight, double bodyFat, long timestampMs) {
        this.host = host;
        this.weight = weight;
        this.bodyFat = bodyFat;
        this.timestampMs = timestampMs;
    }

    @Override
    public void run() {
        // An untrusted page, or an API level below 34, ends the task silently with no callback.
        if (!MainActivity.isTrustedPage(host.activity)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 34) {
            MainActivity.HealthConnectApi34Helper.syncBodyWeightToHealthConnect(
                    host.activity, weight, bodyFat, timestampMs);
        }
    }
}
