/*
 * Runs on a worker thread: it finds the picked video through the activity, streams its bytes into
 * an HTTP PUT with up to three attempts, and only after a 2xx answer may it post the dispatch
 * body. Progress moves through atomic counters that a BackgroundTask also receives, and through
 * UploadProgressNotifier posts to MainActivity.mainHandler. The outcome is then written as JSON
 * into the shared MainActivity.pendingUploadResults map under requestId and handed to a
 * JsCallbackTask on the main thread.
 */
package com.talvifen.journal.internal;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.talvifen.journal.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Uploads one picked video in a single PUT to its presigned URL, then, when a dispatch body is
 * given, posts it to the callback URL. The result is stored and posted to the main thread, as
 * MultipartUploadTask does for multipart uploads.
 */
public final class UploadTarget implements Runnable {
    public final JsBridge bridge;
    /**
     * Byte count from the caller; it seeds the progress total and is used only when the content
     * resolver cannot report a positive size.
     */
    public final long size;
    public final String requestId;
    /**
     * Passed with fileName and size to resolveVideoUri; when fileName is null it also names the
     * video in the error text.
     */
    public final int index;
    public final String fileName;
    public final Context context;
    public final String uploadUrl;
    public final String contentType;
    /**
     * Sent only on the dispatch POST, never on the PUT to uploadUrl.
     */
    public final String authHeader;
    public final String callbackUrl;
    public final String dispatchBody;

    public UploadTarget(JsBridge bridge, long size, String requestId, int index, String fileName, Context context,
            String uploadUrl, String contentType, String authHeader, String callbackUrl, String dispatchBody) {
        this.bridge = bridge;
        this.size = size;
        this.requestId = requestId;
        this.index = index;
        this.fileName = fileName;
        this.context = context;
        this.uploadUrl = uploadUrl;
        this.contentType = contentType;
        this.authHeader = authHeader;
        this.callbackUrl = callbackUrl;
        this.dispatchBody = dispatchBody;
    }

    /**
     * Every outcome ends in the same store-and-post step, so the JavaScript side gets a result
     * even when URI resolution or every attempt fails.
     */
    @Override
    public void run() {
        final AtomicBoolean progressRunning = new AtomicBoolean(true);
        final AtomicLong sentBytes = new AtomicLong(0);
        // Kept at least 1 until the real size is known, so a caller size of 0 starts the total at
        // 1 rather than 0.
        final AtomicLong totalBytes = new AtomicLong(Math.max(1L, size));
        // Posted 3 s after start and removed at the end, after progressRunning is cleared.
        final Runnable progressTicker = new BackgroundTask(this, progressRunning, sentBytes, totalBytes, 1);
        MainActivity.mainHandler.postDelayed(progressTicker, 3000);
        boolean uploaded = false;
        boolean fargateDispatched = false;
        int status = 0;
        int dispatchStatus = 0;
        String error = "";
        try {
            Uri nativeUri = bridge.activity.resolveVideoUri(fileName, size, index);
            if (nativeUri == null) {
                throw new RuntimeException("Could not resolve native video URI for " + (fileName != null ? fileName : "index " + index));
            }
            long resolvedSize = MultipartUploadTask.resolveByteSize(context, nativeUri);
            // A resolver answer of 0 or less falls back to the caller's size, and the upload stops
            // with an error only if both are unknown.
            final long fileSize = resolvedSize > 0 ? resolvedSize : size;
            if (fileSize <= 0) {
                throw new RuntimeException("Could not determine video byte size for upload");
            }
            totalBytes.set(fileSize);
            byte[] buffer = new byte[65536];
            // As putWithRetry: up to 3 attempts, 450 ms then 900 ms apart, and a 4xx stops at once.
            for (int attempt = 0; attempt < 3 && !uploaded; attempt++) {
                if (attempt > 0) {
                    try { Thread.sleep(attempt * 450L); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                }
                InputStream is = null;
                HttpURLConnection conn = null;
                try {
                    is = context.getContentResolver().openInputStream(nativeUri);
                    if (is == null) {
                        throw new RuntimeException("Could not open InputStream for upload");
                    }
                    conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
                    conn.setRequestMethod("PUT");
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(25000);
                    conn.setReadTimeout(90000);
                    conn.setRequestProperty("Content-Type", contentType);
                    // Fixed-length mode declares fileSize up front, which is why the loop below
                    // never writes more than that.
                    conn.setFixedLengthStreamingMode(fileSize);
                    OutputStream os = conn.getOutputStream();
                    long written = 0;
                    long lastPost = 0;
                    int read;
                    // Each read asks for at most the bytes still owed: for a 100000-byte file the
                    // first read asks for 65536, the second for 34464. The loop also stops early
                    // if the stream ends.
                    while (written < fileSize && (read = is.read(buffer, 0, (int) Math.min(buffer.length, fileSize - written))) != -1) {
                        os.write(buffer, 0, read);
                        written += read;
                        sentBytes.set(written);
                        long now = SystemClock.elapsedRealtime();
                        // Limits progress posts to one per 250 ms, plus the final one at fileSize.
                        // Because lastPost starts at 0, the first chunk posts at once.
                        if (now - lastPost >= 250 || written >= fileSize) {
                            lastPost = now;
                            MainActivity.mainHandler.post(new UploadProgressNotifier(this, written, fileSize));
                        }
                    }
                    os.close();
                    status = conn.getResponseCode();
                    if (status >= 200 && status < 300) {
                        uploaded = true;
                    } else {
                        error = "Upload HTTP " + status;
                        // A 4xx answer ends the retries, while a 5xx or a thrown error goes on to
                        // the next attempt. error keeps only the message from the last attempt.
                        if (status >= 400 && status < 500) break;
                    }
                } catch (Throwable failure) {
                    error = failure.getMessage() != null ? failure.getMessage() : failure.getClass().getSimpleName();
                } finally {
                    if (is != null) { try { is.close(); } catch (Throwable ignored) {} }
                    if (conn != null) { try { conn.disconnect(); } catch (Throwable ignored) {} }
                }
            }
        } catch (Throwable resolveError) {
            // Failures before the loop leave status at 0 and uploaded false.
            error = resolveError.getMessage() != null ? resolveError.getMessage() : resolveError.getClass().getSimpleName();
        }

        // The dispatch goes out only after a stored upload, and only to an allowed callback URL.
        if (uploaded && dispatchBody != null && !dispatchBody.isEmpty() && MainActivity.isAllowedSyncUrl(callbackUrl)) {
            HttpURLConnection dispatchConn = null;
            try {
                byte[] bodyBytes = dispatchBody.getBytes(StandardCharsets.UTF_8);
                dispatchConn = (HttpURLConnection) new URL(callbackUrl).openConnection();
                dispatchConn.setRequestMethod("POST");
                dispatchConn.setDoOutput(true);
                dispatchConn.setUseCaches(false);
                dispatchConn.setConnectTimeout(15000);
                dispatchConn.setReadTimeout(35000);
                dispatchConn.setRequestProperty("Content-Type", "application/json");
                if (authHeader != null && !authHeader.isEmpty()) {
                    dispatchConn.setRequestProperty("Authorization", authHeader);
                }
                dispatchConn.setFixedLengthStreamingMode(bodyBytes.length);
                OutputStream dos = dispatchConn.getOutputStream();
                dos.write(bodyBytes);
                dos.close();
                dispatchStatus = dispatchConn.getResponseCode();
                // A failed dispatch only leaves fargateDispatched false. It does not change ok,
                // which reflects the PUT alone.
                fargateDispatched = dispatchStatus >= 200 && dispatchStatus < 300;
            } catch (Throwable ignored) {
            } finally {
                if (dispatchConn != null) { try { dispatchConn.disconnect(); } catch (Throwable ignored) {} }
            }
        }

        // The flag is cleared before the callback is removed, so a tick already running sees the
        // stop as well.
        progressRunning.set(false);
        MainActivity.mainHandler.removeCallbacks(progressTicker);
        String resultJson;
        try {
            JSONObject result = new JSONObject();
            result.put("ok", uploaded);
            result.put("status", status);
            result.put("bytesSent", sentBytes.get());
            // Both keys carry the same count.
            result.put("sentBytes", sentBytes.get());
            result.put("fargateDispatched", fargateDispatched);
            // Present only when the callback answered with a status code.
            if (dispatchStatus > 0) result.put("dispatchStatus", dispatchStatus);
            if (fileName != null) result.put("fileName", fileName);
            // Left out on success, so an error from an earlier failed attempt is not reported
            // after a later one succeeds.
            if (!uploaded && !error.isEmpty()) result.put("error", error);
            resultJson = result.toString();
        } catch (Throwable ignored) {
            resultJson = "{}";
        }
        // Caps the shared map by clearing it whole: with 65 stored results it is emptied, and this
        // result becomes the only entry.
        if (MainActivity.pendingUploadResults.size() > 64) MainActivity.pendingUploadResults.clear();
        MainActivity.pendingUploadResults.put(requestId, resultJson);
        MainActivity.mainHandler.post(new JsCallbackTask(this, resultJson, 3));
    }
}
