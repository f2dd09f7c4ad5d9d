/*
 * Runs one of four actions chosen by kind, each reading MainActivity's static state. payload is
 * cast to what the chosen action expects: a String snapshot for 0, a Context for 1, a
 * MainWebViewClient for 2, and it is unused otherwise. A wrong payload type makes the cast throw
 * inside a try, and the action is silently skipped.
 */
package com.talvifen.journal.internal;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.talvifen.journal.MainActivity;
import com.talvifen.journal.MainActivity.HealthConnectApi34Helper;
import com.talvifen.journal.MainActivity.RestTimerService;

import org.json.JSONObject;

// Runnable that performs one of several MainActivity callbacks, chosen by kind.
public final class BridgeTask implements Runnable {
    /**
     * 0, 1 and 2 select their own cases; any other value falls to the upload-timeout default.
     */
    public final int kind;
    public final Object payload;
    public BridgeTask(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: { // hand the fetched cloud snapshot to the page
                try {
                    MainActivity activity = MainActivity.activeInstance;
                    if (activity != null && activity.webView != null && activity.webReady) {
                        // quote wraps the snapshot as a JavaScript string literal with escapes, so
                        // it reaches the page as one argument rather than as code.
                        String js = JSONObject.quote((String) payload);
                        // The WebView's JavaScript timers are resumed before the callback runs, in
                        // case they were paused.
                        activity.webView.resumeTimers();
                        activity.webView.evaluateJavascript("(function(){ if (window.__onNativeCloudSnapshotFetched) window.__onNativeCloudSnapshotFetched(" + js + "); })()", null);
                    }
                } catch (Throwable ignored) {}
                break;
            }
            case 1: { // stop the rest-timer service and wake lock unless a timer is running
                // While a rest timer is running, both the service and the wake lock are left
                // alone.
                if (MainActivity.restTimerActive) return;
                // Stops the recorded service instance directly when there is one; otherwise the
                // payload Context stops it by class.
                try { if (MainActivity.restTimerService != null) MainActivity.restTimerService.stopSelf(); else ((Context) payload).stopService(new Intent((Context) payload, RestTimerService.class)); } catch (Throwable ignored) {}
                // isHeld is checked first so that release runs only while the lock is actually
                // held.
                try { if (MainActivity.restTimerWakeLock != null && MainActivity.restTimerWakeLock.isHeld()) MainActivity.restTimerWakeLock.release(); } catch (Throwable ignored) {}
                break;
            }
            case 2: { // refresh health status and read metrics once access is granted
                try {
                    MainWebViewClient c = (MainWebViewClient) payload;
                    String jsr = HealthConnectApi34Helper.getHealthSyncStatusJson(c.activity);
                    MainActivity.postJsCallback("__onNativeHealthStatusRefreshed", jsr);
                    // A plain substring test: metrics are read only when the status text contains
                    // "granted":true with no spaces.
                    if (jsr != null && jsr.contains("\"granted\":true")) {
                        MainActivity.HealthConnectApi34Helper.readHealthMetricsFromHealthConnect(c.activity);
                    }
                } catch (Throwable ignored) {}
                break;
            }
            default: { // tell the page the upload service timed out
                try {
                    // Unlike kind 0, this path does not check webReady or resume timers.
                    WebView wv = (MainActivity.activeInstance != null) ? MainActivity.activeInstance.webView : null;
                    if (wv != null) wv.evaluateJavascript("(function(){ if (window.__onNativeUploadServiceTimeout) window.__onNativeUploadServiceTimeout({ reason: 'android_fgs_timeout' }); })()", null);
                } catch (Throwable ignored) {}
                break;
            }
        }
    }
}
