package com.talvifen.journal.internal;

import com.talvifen.journal.MainActivity;

import org.json.JSONObject;

/**
 * Sends the WebView an __onNativeS3UploadProgress(requestId, sent, total) event.
 */
public final class UploadProgressNotifier implements Runnable {
    public final UploadTarget target; public final long sent, total;
    public UploadProgressNotifier(UploadTarget target, long sent, long total) { this.target = target; this.sent = sent; this.total = total; }
    /**
     * JSONObject.quote turns requestId into an escaped JS string literal. Sent and total are
     * inserted as plain numbers.
     */
    @Override public final void run() {
        try {
            // Without an active instance or WebView the event is skipped. Any error is swallowed,
            // so a failed update is simply dropped.
            if (MainActivity.activeInstance != null && MainActivity.activeInstance.webView != null) {
                String id = JSONObject.quote(target.requestId);
                String js = "(function(){ if (window.__onNativeS3UploadProgress) "
                          + "window.__onNativeS3UploadProgress(" + id + "," + sent + "," + total + "); })()";
                MainActivity.activeInstance.webView.evaluateJavascript(js, null);
            }
        } catch (Throwable ignored) {}
    }
}
