/*
 * Runs one of six actions chosen by kind against a MainActivity host. Kind 1 reposts itself on
 * host.uiHandler every 10 minutes and kind 2 every 45 seconds, so each keeps looping once posted.
 * The default kind reposts on MainActivity.mainHandler every 4 seconds while videoUploadInProgress
 * stays true. Kinds 0, 3 and 4 run once. The reposts sit outside the try blocks, so a failed tick
 * does not end a loop.
 */
package com.talvifen.journal.internal;

import android.os.Build;

import com.talvifen.journal.MainActivity;
import com.talvifen.journal.MainActivity.HealthConnectApi34Helper;

// Runnable that performs one of several periodic or one-shot MainActivity tasks, chosen by kind.
public final class PeriodicTicker implements Runnable {
    public final int kind;
    public final MainActivity host;
    public PeriodicTicker(MainActivity host, int kind) {
        this.kind = kind;
        this.host = host;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: { // load cached sync state
                MainActivity.readCachedSyncState(host.getApplicationContext());
                break;
            }
            case 1: { // 10-minute health metrics refresh
                try {
                    // UPSIDE_DOWN_CAKE is API 34; on older devices this tick does nothing but
                    // reschedule.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && (host.webView != null) && host.webReady) {
                        String s = HealthConnectApi34Helper.getHealthSyncStatusJson(host);
                        if (s != null && s.contains("\"granted\":true")) {
                            HealthConnectApi34Helper.readHealthMetricsFromHealthConnect(host);
                        }
                    }
                } catch (Throwable ignored) {}
                // 600_000 ms is 10 minutes.
                host.uiHandler.postDelayed(this, 600_000L);
                break;
            }
            case 2: { // 45-second tick
                try {
                    // Only while backgrounded is a native sync started, tagged periodic_handler
                    // with 15_000; the page callback below runs in both states when the WebView is
                    // ready.
                    if (!MainActivity.inForeground) {
                        MainActivity.runBackgroundSyncAsync(host.getApplicationContext(), "periodic_handler", 15_000L);
                    }
                    if ((host.webView != null) && host.webReady) {
                        host.webView.resumeTimers();
                        host.webView.evaluateJavascript("(function(){ if (window.__onNativeBackgroundCloudSync) window.__onNativeBackgroundCloudSync(); })()", null);
                    }
                } catch (Throwable ignored) {}
                host.uiHandler.postDelayed(this, 45_000L);
                break;
            }
            case 3: { // flush upload results
                host.flushUploadResults();
                break;
            }
            case 4: { // health status refresh, reading metrics at most every 5 seconds
                try {
                    String statJson = HealthConnectApi34Helper.getHealthSyncStatusJson(host);
                    MainActivity.postJsCallback("__onNativeHealthStatusRefreshed", statJson);
                    // Throttles metric reads against the helper's last-read time. Example: a
                    // refresh 3000 ms after a read skips the read, and one at 5000 ms performs it.
                    // This code does not update that timestamp.
                    if (statJson != null && statJson.contains("\"granted\":true")
                            && (System.currentTimeMillis() - HealthConnectApi34Helper.sLastHealthMetricsReadMs) >= 5000L) {
                        HealthConnectApi34Helper.readHealthMetricsFromHealthConnect(host);
                    }
                } catch (Throwable ignored) {}
                break;
            }
            default: { // mobile batch re-wake
                // Checked here and again before reposting, so the loop ends once the flag is
                // false.
                if (!MainActivity.videoUploadInProgress) return;
                try {
                    if (host.webView != null) {
                        host.webView.resumeTimers();
                        host.webView.evaluateJavascript("if(typeof window.__ckWakeMobileBatchPoller==='function'){try{window.__ckWakeMobileBatchPoller();}catch(e){}}", null);
                    }
                } catch (Throwable ignored) {}
                if (MainActivity.videoUploadInProgress) {
                    MainActivity.mainHandler.postDelayed(this, 4000L);
                }
                break;
            }
        }
    }
}
