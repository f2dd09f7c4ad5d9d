/*
 * Pushes an upload progress event into the WebView, reading the request id from the uploader's
 * session and the total from the uploader when it runs, not when it is built; nothing happens
 * without an active WebView, and every error is swallowed.
 */
package com.talvifen.journal.internal;

import com.talvifen.journal.MainActivity;

import org.json.JSONObject;

/** The same progress event, with the total taken from the uploader. */
public final class UploadProgressTicker implements Runnable {
    public final MultipartPartUploader uploader; public final long sent;
    public UploadProgressTicker(MultipartPartUploader uploader, long sent) { this.uploader = uploader; this.sent = sent; }
    @Override public final void run() {
        try {
            if (MainActivity.activeInstance != null && MainActivity.activeInstance.webView != null) {
                String id = JSONObject.quote(uploader.session.requestId);
                // The guard inside the script makes pages lacking the handler ignore the event.
                String js = "(function(){ if (window.__onNativeS3UploadProgress) "
                          + "window.__onNativeS3UploadProgress(" + id + "," + sent + "," + uploader.totalBytes + "); })()";
                MainActivity.activeInstance.webView.evaluateJavascript(js, null);
            }
        } catch (Throwable ignored) {}
    }
}
