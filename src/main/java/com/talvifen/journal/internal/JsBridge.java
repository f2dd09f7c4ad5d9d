/*
 * Exposes native operations to page script in a WebView through @JavascriptInterface methods,
 * which the WebView calls on its own background thread rather than the UI thread. Work that
 * touches views, services or Health Connect is wrapped in small task objects and posted to
 * activity.uiHandler. Uploads are queued on MainActivity.ioExecutor and report only whether they
 * were queued. Many methods return early with an empty or false result unless
 * MainActivity.isTrustedPage accepts the current page. State is shared through static MainActivity
 * fields such as batchUris, uriLookup, batchLatch and pendingUploadResults.
 */
package com.talvifen.journal.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.talvifen.journal.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity act) {
        this.activity = act;
    }

    @JavascriptInterface
    public void clearBackgroundCloudSyncState() {
        if (!MainActivity.isTrustedPage(activity))
            return;
        MainActivity.clearCloudSyncData(activity.getApplicationContext());
    }

    @JavascriptInterface
    public void triggerNativeBackgroundCloudSyncNow() {
        if (!MainActivity.isTrustedPage(activity))
            return;
        // The tag js_manual and the value 2000L are passed through unchanged to the sync runner.
        MainActivity.runBackgroundSyncAsync(activity.getApplicationContext(), "js_manual", 2000L);
    }

    /**
     * Mirrors the page's sign-in state into private preferences for background sync. A missing or
     * false authenticated flag clears the stored sync data; otherwise tokens and endpoints are
     * written and background sync is scheduled. Malformed JSON throws before anything is written
     * and is dropped silently.
     */
    @JavascriptInterface
    public void syncCloudAuthState(String stateJson) {
        if (!MainActivity.isTrustedPage(activity))
            return;
        Context ctx = activity.getApplicationContext();
        if (ctx == null || stateJson == null || stateJson.isEmpty()) {
            return;
        }
        ctx = ctx.getApplicationContext();
        try {
            JSONObject data = new JSONObject(stateJson);
            boolean authenticated = data.optBoolean("authenticated", false);
            if (!authenticated) {
                MainActivity.clearCloudSyncData(ctx);
                return;
            }
            SharedPreferences prefs = ctx.getSharedPreferences("ck_bg_cloud_sync_prefs", Context.MODE_PRIVATE);
            String activeKey = data.optString("activeMcpKey", "");
            String idToken = data.optString("idToken", "");
            String accessToken = data.optString("accessToken", "");
            String refreshToken = data.optString("refreshToken", "");
            String clientId = data.optString("clientId", "");
            long expiresAt = data.optLong("expiresAt", 0);
            String journalEndpoint = data.optString("journalEndpoint", "https://training-log.example/api/cloud-sync");
            String fallbackEndpoint = data.optString("fallbackEndpoint", "https://training-log.example/api/cloud-sync");
            String cognitoUrl = data.optString("cognitoIdpUrl", "https://cognito-idp.us-east-1.amazonaws.com/");
            boolean hasUnsynced = data.optBoolean("hasUnsyncedChanges", false);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("authenticated", true);
            // The active key and the id and access tokens are always overwritten, with an empty
            // string when absent.
            ed.putString("active_mcp_key", activeKey == null ? "" : activeKey);
            ed.putString("id_token", idToken == null ? "" : idToken);
            ed.putString("access_token", accessToken == null ? "" : accessToken);
            // The refresh token, the client id and a positive expiry are written only when
            // supplied, so an update that omits them keeps the earlier stored values.
            if (refreshToken != null && !refreshToken.isEmpty()) {
                ed.putString("refresh_token", refreshToken);
            }
            if (clientId != null && !clientId.isEmpty()) {
                ed.putString("client_id", clientId);
            }
            if (expiresAt > 0) {
                ed.putLong("expires_at_ms", expiresAt);
            }
            // Each endpoint is stored trimmed only if isAllowedSyncUrl accepts it. A rejected URL
            // leaves the earlier stored value in place rather than clearing it.
            if (MainActivity.isAllowedSyncUrl(journalEndpoint)) {
                ed.putString("journal_endpoint", journalEndpoint.trim());
            }
            if (MainActivity.isAllowedSyncUrl(fallbackEndpoint)) {
                ed.putString("fallback_endpoint", fallbackEndpoint.trim());
            }
            if (MainActivity.isAllowedSyncUrl(cognitoUrl)) {
                ed.putString("cognito_idp_url", cognitoUrl.trim());
            }
            ed.putBoolean("has_unsynced_changes", hasUnsynced);
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // calls below already see the new values.
            ed.apply();
            MainActivity.registerSystemReceivers(ctx);
            // The second argument is true when the app is not in the foreground.
            MainActivity.scheduleBackgroundSync(ctx, !MainActivity.inForeground);
        } catch (Throwable ignored) {
        }
    }

    @JavascriptInterface
    public String getCachedCloudSyncSnapshotJson() {
        if (!MainActivity.isTrustedPage(activity))
            return "";
        return MainActivity.readCachedSyncState(activity.getApplicationContext());
    }

    /**
     * No page check is made here. The integer 0 goes to NativeUiTask, which this bridge also
     * builds with 1 for the clipboard and 2 for rest-timer metadata.
     */
    @JavascriptInterface
    public void shareText(String text, String title) {
        activity.uiHandler.post(new NativeUiTask(0, this, text, title));
    }

    @JavascriptInterface
    public void copyToClipboard(String text, String label) {
        activity.uiHandler.post(new NativeUiTask(1, this, text, label));
    }

    @JavascriptInterface
    public void openEmailDraft(String to, String subject, String body) {
        activity.uiHandler.post(new BackgroundTask(this, to, subject, body));
    }

    @JavascriptInterface
    public boolean saveAndOpenPdfBase64(String base64, String fileName) {
        if (!MainActivity.isTrustedPage(activity))
            return false;
        return activity.savePdf(base64, fileName);
    }

    /**
     * Extracts 150 frames into a JSON stream, uploads it when possible, and reports sizes and
     * frame data as a JSON string. Any throwable, including a stream that is not valid JSON,
     * yields ok false.
     */
    @JavascriptInterface
    public String optimizeAndUploadToS3Native(int id, String contentUri, long expectedBytes,
            String uploadUrl, String videoMetaJson) {
        if (!MainActivity.isTrustedPage(activity))
            return "{\"ok\":false,\"error\":\"Untrusted origin\"}";
        try {
            String stream = MainActivity.extractVideoFrames(this.activity, id, contentUri, expectedBytes, 150,
                    videoMetaJson);
            if (stream == null || stream.isEmpty()) {
                return "{\"ok\":false,\"error\":\"Native MediaMetadataRetriever could not decode video frames\"}";
            }
            byte[] payload = stream.getBytes(StandardCharsets.UTF_8);
            boolean uploaded = false;
            // Only https upload URLs are tried; otherwise uploaded stays false and the stream may
            // be returned inline instead.
            if (uploadUrl != null && uploadUrl.startsWith("https://")) {
                uploaded = MainActivity.putWithRetry(this.activity, uploadUrl, "application/json", payload);
            }
            long original = Math.max(0L, expectedBytes);
            // Savings is the rounded percentage size reduction, clamped to 1..99. For example,
            // 10000000 original bytes and a 400000-byte payload give 96. A payload larger than the
            // original clamps to 1, and an original size of 0 reports 85.
            int savings = original > 0
                    ? Math.max(1,
                            Math.min(99, (int) Math.round((1.0d - (((double) payload.length) / ((double) original))) * 100.0d)))
                    : 85;
            JSONObject streamJson = new JSONObject(stream);
            int frameCount = streamJson.has("frames") ? streamJson.getJSONArray("frames").length() : 0;
            // A stream without durationSec reports 10.0, and one without a frames array reports a
            // frameCount of 0.
            double durationSec = streamJson.optDouble("durationSec", 10.0d);
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("uploaded", uploaded);
            out.put("contentType", "application/json");
            out.put("originalBytes", original);
            out.put("optimizedBytes", payload.length);
            out.put("savingsPct", savings);
            out.put("frameCount", frameCount);
            out.put("durationSec", durationSec);
            // The stream is echoed back only when it was not uploaded and is under 700000
            // characters, so a large stream that failed to upload is left out of the reply.
            if (!uploaded && stream.length() < 700000) {
                out.put("streamJson", stream);
            }
            return out.toString();
        } catch (Throwable ignored) {
            return "{\"ok\":false}";
        }
    }

    @JavascriptInterface
    public boolean uploadRawVideoUriToS3Async(int id, String contentUri, long expectedBytes,
            String uploadUrl, String contentType, String objectKey) {
        return enqueueVideoUpload(id, contentUri, expectedBytes, uploadUrl, contentType, objectKey, null, null,
                null);
    }

    @JavascriptInterface
    public boolean uploadRawVideoAndDispatchFargateAsync(int id, String contentUri,
            long expectedBytes, String uploadUrl, String contentType,
            String objectKey, String authHeader,
            String dispatchBody,
            String callbackUrl) {
        return enqueueVideoUpload(id, contentUri, expectedBytes, uploadUrl, contentType,
                objectKey, authHeader, dispatchBody, callbackUrl);
    }

    /**
     * Removes the transfer's entry from the shared pending results; a null or empty id does
     * nothing.
     */
    @JavascriptInterface
    public void ackNativeS3UploadComplete(String transferId) {
        if (!MainActivity.isTrustedPage(this.activity))
            return;
        if (transferId != null && !transferId.isEmpty()) {
            MainActivity.pendingUploadResults.remove(transferId);
        }
    }

    @JavascriptInterface
    public boolean uploadRawVideoMultipartToS3Async(int id, String uri, long totalBytes,
            long partSize, String partUrlsJson,
            String contentType, String transferId) {
        return uploadRawVideoMultipartToS3Async(id, uri, totalBytes, partSize, partUrlsJson, contentType,
                transferId, null, null, null);
    }

    /**
     * Returning true means the executor accepted the task, not that any part was sent.
     */
    @JavascriptInterface
    public boolean uploadRawVideoMultipartToS3Async(int id, String uri, long totalBytes,
            long partSize, String partUrlsJson,
            String contentType, String transferId,
            String completeUrlsJson,
            String authHeader, String completeBodyJson) {
        if (!MainActivity.isTrustedPage(activity))
            return false;
        // A part URL list and a transfer id are both required; a missing one returns false before
        // any shared state changes.
        if (partUrlsJson == null || partUrlsJson.isEmpty() || transferId == null || transferId.isEmpty())
            return false;
        MainActivity.mainHandler.removeCallbacks(MainActivity.uploadTimeoutTask);
        Context ctx = activity.getApplicationContext();
        // Batch URIs are restored from storage first, so the check below sees persisted
        // selections. With no batch URIs and an empty lookup, the upload is refused.
        activity.restoreBatchUris(ctx);
        if ((MainActivity.batchUris == null || MainActivity.batchUris.length == 0) && MainActivity.uriLookup.isEmpty()) {
            return false;
        }
        String ct = (contentType != null && !contentType.isEmpty()) ? contentType : "video/mp4";
        try {
            MainActivity.ioExecutor.execute(new MultipartUploadTask(this, totalBytes, transferId, id, uri, ctx, partUrlsJson, partSize, ct, completeUrlsJson,
                    completeBodyJson, authHeader));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public void setVideoUploadActive(boolean uploadActive, String status) {
        activity.uiHandler.post(new UploadStateRunnable(this, uploadActive, status));
    }

    @JavascriptInterface
    public void syncWorkoutToHealth(String jsonWorkout) {
        activity.uiHandler.post(new JsCallbackTask(this, jsonWorkout, 5));
    }

    @JavascriptInterface
    public void readHealthMetrics() {
        activity.uiHandler.post(new BackgroundStopTask(this, 0));
    }

    @JavascriptInterface
    public void requestHealthPermissions(boolean openSettings) {
        activity.uiHandler.post(new RequestHealthPermissionsTask(this, openSettings));
    }

    /**
     * Not gated by isTrustedPage. Below API 34 it returns a fixed JSON object marking health sync
     * unsupported.
     */
    @JavascriptInterface
    public String getHealthSyncStatus() {
        if (Build.VERSION.SDK_INT >= 34) {
            return MainActivity.HealthConnectApi34Helper.getHealthSyncStatusJson(activity);
        }
        return "{\"supported\":false,\"available\":false,\"platform\":\"android_legacy\",\"allCoreGranted\":false,\"permissionsGranted\":false,\"granted\":false}";
    }

    /**
     * ExerciseSessionReader reads this flag when deciding whether to delete own sessions on
     * external workout days. Below API 34 the call has no effect.
     */
    @JavascriptInterface
    public void setDeduplicateWatchWorkouts(boolean shouldDedupe) {
        if (!MainActivity.isTrustedPage(activity))
            return;
        if (Build.VERSION.SDK_INT >= 34) {

            MainActivity.HealthConnectApi34Helper.sDeduplicateWatchWorkouts = shouldDedupe;
        }
    }

    @JavascriptInterface
    public void syncBodyWeightToHealth(double weightKg, double bodyFatPercent, long timestampMs) {
        activity.uiHandler.post(new SyncBodyWeightTask(this, weightKg, bodyFatPercent, timestampMs));
    }

    /**
     * Clamping, the permission prompt and the service start all happen in RestTimerStarter on the
     * UI thread.
     */
    @JavascriptInterface
    public void startRestTimer(int seconds, String exerciseName, String nextSetSummary) {
        activity.uiHandler.post(new RestTimerStarter(seconds, this, exerciseName, nextSetSummary));
    }

    // Alias of startRestTimer
    @JavascriptInterface
    public void startSystemRestTimer(int seconds, String exerciseName, String nextSetSummary) {
        startRestTimer(seconds, exerciseName, nextSetSummary);
    }

    @JavascriptInterface
    public void stopRestTimer() {
        // BackgroundStopTask gets 2 here, 1 from completeRestTimerIfDue and 0 from
        // readHealthMetrics.
        activity.uiHandler.post(new BackgroundStopTask(this, 2));
    }

    @JavascriptInterface
    public void updateRestTimerMetadata(String exerciseName, String nextSetSummary) {
        activity.uiHandler.post(new NativeUiTask(2, this, exerciseName, nextSetSummary));
    }

    @JavascriptInterface
    public void cancelSystemRestTimer() {
        stopRestTimer();
    }

    @JavascriptInterface
    public void completeRestTimerIfDue() {
        activity.uiHandler.post(new BackgroundStopTask(this, 1));
    }

    /**
     * Sends the body as UTF-8 through putWithRetry with the content type as given. Non-https URLs
     * and empty bodies return false without a request, and any throwable also yields false.
     */
    @JavascriptInterface
    public boolean uploadToS3Native(String uploadUrl, String contentType, String rawJsonBody) {
        if (!MainActivity.isTrustedPage(activity))
            return false;
        if (uploadUrl == null || !uploadUrl.startsWith("https://") || rawJsonBody == null || rawJsonBody.isEmpty())
            return false;
        try {
            byte[] payload = rawJsonBody.getBytes(StandardCharsets.UTF_8);
            return MainActivity.putWithRetry(this.activity, uploadUrl, contentType, payload);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public String extractVideoStreamNative(String contentUri, long expectedBytes, int frameCount) {
        if (!MainActivity.isTrustedPage(activity))
            return "";
        // Uses id -1 and no metadata, unlike optimizeAndUploadToS3Native, which passes its id and
        // metadata.
        return MainActivity.extractVideoFrames(this.activity, -1, contentUri, expectedBytes, frameCount, null);
    }

    @JavascriptInterface
    public String getCachedBatchVideoMetaListJson() {
        if (!MainActivity.isTrustedPage(this.activity))
            return "[]";
        // If a batch is still being prepared, waits up to 1500 ms on the latch, blocking the
        // calling script thread. On timeout or interrupt it carries on and may return an
        // incomplete list.
        CountDownLatch latch = MainActivity.batchLatch;
        if (latch != null && latch.getCount() > 0) {
            try {
                latch.await(1500, TimeUnit.MILLISECONDS);
            } catch (Throwable ignored) {
            }
        }
        activity.restoreBatchUris(activity.getApplicationContext());
        return MainActivity.batchUrisJson != null ? MainActivity.batchUrisJson : "[]";
    }

    /**
     * Shared by both single-object upload entry points. It requires an https URL and a non-empty
     * object key, then queues an UploadTarget and returns true once the task is queued.
     */
    public final boolean enqueueVideoUpload(int id, String contentUri, long expectedBytes,
            String uploadUrl, String contentType,
            String objectKey, String authHeader,
            String dispatchBody, String callbackUrl) {
        if (!MainActivity.isTrustedPage(activity))
            return false;
        if (uploadUrl == null || !uploadUrl.startsWith("https://") || objectKey == null || objectKey.isEmpty())
            return false;
        // The visibility flag and the timeout cancellation are applied before the URI check, so
        // they take effect even when the call then returns false.
        MainActivity.videoUploadVisible = false;
        MainActivity.mainHandler.removeCallbacks(MainActivity.uploadTimeoutTask);
        // Unlike the multipart path, batch URIs are not restored from storage before this check.
        if ((MainActivity.batchUris == null || MainActivity.batchUris.length == 0) && MainActivity.uriLookup.isEmpty()) {
            return false;
        }
        Context ctx = activity.getApplicationContext();
        String ct = (contentType == null || contentType.isEmpty()) ? "video/mp4" : contentType;
        try {
            MainActivity.ioExecutor.execute(new UploadTarget(this, expectedBytes, objectKey, id, contentUri, ctx, uploadUrl, ct, authHeader,
                    callbackUrl, dispatchBody));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

}
