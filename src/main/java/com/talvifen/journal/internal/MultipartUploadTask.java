/*
 * Uploads one video from a content URI in parts, then POSTs a completion request and records a
 * JSON result. run resolves the URI and byte size, parses the part URLs and opens one file
 * descriptor that all workers share. It then starts up to three MultipartPartUploader workers:
 * every worker but the last goes to MainActivity.uploadExecutor, and the last runs on the calling
 * thread. The workers share counters, part state and a results array, and each counts down a
 * latch. A BackgroundTask ticker on the main handler reads the shared byte counters until the end,
 * when the result is stored in pendingUploadResults and handed to a JsCallbackTask.
 */
package com.talvifen.journal.internal;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.talvifen.journal.MainActivity;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads a single video in parts to the multipart upload URLs, then asks the completion
 * endpoints to finish the upload. The result is stored and posted to the main thread.
 */
public final class MultipartUploadTask implements Runnable {
    public final JsBridge bridge;
    public final String requestId;
    /**
     * JSON array with one URL per part; its length sets the part count.
     */
    public final String partUrlsJson;
    /**
     * Bytes per part; a value of zero or less falls back to 8 MiB in run.
     */
    public final long partSize;
    /**
     * JSON array of completion endpoints, tried in order until one answers decisively.
     */
    public final String completeUrlsJson;
    /**
     * JSON object that run extends with "parts" and "autoDispatch" before posting it.
     */
    public final String completeBodyJson;
    public final String authHeader;
    public final int index;
    /**
     * Passed to resolveVideoUri, and used as the byte count when the URI reports no positive size.
     */
    public final long size;
    public final String fileName;
    public final Context context;
    public final String contentType;

    public MultipartUploadTask(JsBridge bridge, long size, String requestId, int index, String fileName,
            Context context, String partUrlsJson, long partSize, String contentType, String completeUrlsJson,
            String completeBodyJson, String authHeader) {
        this.bridge = bridge;
        this.requestId = requestId;
        this.partUrlsJson = partUrlsJson;
        this.partSize = partSize;
        this.completeUrlsJson = completeUrlsJson;
        this.completeBodyJson = completeBodyJson;
        this.authHeader = authHeader;
        this.index = index;
        this.size = size;
        this.fileName = fileName;
        this.context = context;
        this.contentType = contentType;
    }

    /**
     * The video's byte size from its content URI: the descriptor length first, then
     * OpenableColumns.SIZE. Returns -1 when neither gives a positive value.
     */
    public static long resolveByteSize(Context context, Uri nativeUri) {
        long resolvedSize = -1L;
        // Try the AssetFileDescriptor length first.
        AssetFileDescriptor sizeFd = null;
        try {
            sizeFd = context.getContentResolver().openAssetFileDescriptor(nativeUri, "r");
            // getLength returns UNKNOWN_LENGTH (-1) when the length is not known, and the positive
            // check skips that case.
            if (sizeFd != null && sizeFd.getLength() > 0) resolvedSize = sizeFd.getLength();
        } catch (Throwable ignored) {
        } finally {
            if (sizeFd != null) { try { sizeFd.close(); } catch (Throwable ignored) {} }
        }
        // Fallback: try OpenableColumns.SIZE
        if (resolvedSize <= 0) {
            Cursor sizeCursor = null;
            try {
                sizeCursor = context.getContentResolver().query(nativeUri, new String[]{android.provider.OpenableColumns.SIZE}, null, null, null);
                // The provider may store SIZE as null, which is checked before reading the column.
                if (sizeCursor != null && sizeCursor.moveToFirst() && !sizeCursor.isNull(0)) {
                    long colSize = sizeCursor.getLong(0);
                    if (colSize > 0) resolvedSize = colSize;
                }
            } catch (Throwable ignored) {
            } finally {
                if (sizeCursor != null) { try { sizeCursor.close(); } catch (Throwable ignored) {} }
            }
        }
        return resolvedSize;
    }

    @Override
    public void run() {
        // The workers update this status, and it is reported as "status".
        final AtomicInteger lastStatus = new AtomicInteger(0);
        final AtomicLong bytesSent = new AtomicLong(0);
        // Shared with the part workers.
        final ConcurrentHashMap partState = new ConcurrentHashMap<>();
        // Starts empty, so compareAndSet("", …) keeps only the first error recorded by a worker or
        // by this thread.
        final AtomicReference<String> errorMessage = new AtomicReference<>("");
        final JSONArray completedParts = new JSONArray();
        boolean multipartCompleted = false;
        boolean completeAccepted = false;
        boolean fargateDispatched = false;
        int completeStatus = 0;
        String completeResponse = "";
        final AtomicBoolean progressRunning = new AtomicBoolean(true);
        final AtomicLong transferredBytes = new AtomicLong(0);
        // Kept at least 1 until the resolved file size replaces it, so the total is never zero.
        final AtomicLong totalBytes = new AtomicLong(Math.max(1L, size));
        final AtomicLong totalProgressChunks = new AtomicLong(0);
        // The ticker first runs after 3 s; it is stopped at the end by clearing progressRunning
        // and removing its callbacks.
        final Runnable progressTicker = new BackgroundTask(this, progressRunning, transferredBytes, totalBytes, 2);
        MainActivity.mainHandler.postDelayed(progressTicker, 3000);

        ParcelFileDescriptor pfd = null;
        try {
            Uri nativeUri = bridge.activity.resolveVideoUri(fileName, size, index);
            if (nativeUri == null) {
                throw new RuntimeException("Could not resolve native video URI for " + (fileName != null ? fileName : "index " + index));
            }
            long resolvedSize = resolveByteSize(context, nativeUri);
            // For example, a resolved size of -1 with size 5000 gives 5000. If both values are
            // zero or less, the upload fails.
            final long fileSize = resolvedSize > 0 ? resolvedSize : size;
            if (fileSize <= 0) {
                throw new RuntimeException("Could not determine video byte size for multipart upload");
            }
            totalBytes.set(fileSize);
            final JSONArray partUrls = new JSONArray(this.partUrlsJson);
            final int partCount = partUrls.length();
            if (partCount == 0) {
                throw new RuntimeException("Multipart ticket contained 0 part URLs");
            }

            // Open a single ParcelFileDescriptor shared by all part workers.
            try { pfd = context.getContentResolver().openFileDescriptor(nativeUri, "r"); } catch (Throwable ignored) {}
            // Null if opening failed; the workers also receive nativeUri.
            final FileDescriptor sharedFd = (pfd != null) ? pfd.getFileDescriptor() : null;

            // For example, partSize 0 gives 8,388,608 bytes per part.
            final long effectivePartSize = this.partSize > 0 ? this.partSize : 8L * 1024 * 1024;
            final AtomicBoolean multipartFailed = new AtomicBoolean(false);
            final AtomicInteger partCounter = new AtomicInteger(0);
            // One slot per part. A slot still null after the workers finish means that part never
            // completed and is left out of completedParts.
            final JSONObject[] results = new JSONObject[partCount];
            final int workerCount = Math.min(3, partCount);
            // The latch counts workers, not parts, so each worker must count down exactly once.
            final CountDownLatch latch = new CountDownLatch(workerCount);
            final Runnable partUploader = new MultipartPartUploader(
                this, multipartFailed, partCounter, partCount, partUrls,
                errorMessage, effectivePartSize, fileSize, partState,
                sharedFd, nativeUri, fileSize, bytesSent, transferredBytes,
                totalProgressChunks, lastStatus, results, latch);
            // For example, 2 parts gives 2 workers: one on the executor and one inline. A worker
            // the executor rejects also runs inline, so the latch still reaches zero.
            for (int w = 0; w < workerCount; w++) {
                if (w == workerCount - 1) {
                    partUploader.run();
                } else {
                    try {
                        MainActivity.uploadExecutor.execute(partUploader);
                    } catch (Throwable rejected) {
                        // The executor refused the worker; run it on this thread instead.
                        partUploader.run();
                    }
                }
            }

            // Waits with no timeout until every worker has counted down.
            latch.await();

            for (int pi = 0; pi < partCount; pi++) {
                if (results[pi] != null) completedParts.put(results[pi]);
            }

            // The shared descriptor is closed only after all workers are done with it.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (Throwable ignored) {
                }
            }
            // Both conditions must hold: no worker flagged failure and every slot is filled. For
            // example, 5 parts with 4 results gives false.
            multipartCompleted = !multipartFailed.get() && completedParts.length() == partCount;
        } catch (Throwable partError) {
            String partMessage = partError.getMessage() != null ? partError.getMessage() : partError.getClass().getSimpleName();
            errorMessage.compareAndSet("", partMessage);
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (Throwable ignored) {
                }
            }
        }

        // Ask the completion endpoints to finish the multipart upload
        if (multipartCompleted && completeUrlsJson != null && !completeUrlsJson.isEmpty()
                && completeBodyJson != null && !completeBodyJson.isEmpty()) {
            try {
                JSONArray completeUrls = new JSONArray(completeUrlsJson);
                JSONObject completeBody = new JSONObject(completeBodyJson);
                // The collected results replace any "parts" already in the body.
                completeBody.put("parts", completedParts);
                completeBody.put("autoDispatch", true);
                // Encoded once and reused for every endpoint.
                byte[] bodyBytes = completeBody.toString().getBytes(StandardCharsets.UTF_8);
                for (int ci = 0; ci < completeUrls.length(); ci++) {
                    String completeUrl = completeUrls.optString(ci, "");
                    // Endpoints that isAllowedSyncUrl rejects are skipped without a request.
                    if (!MainActivity.isAllowedSyncUrl(completeUrl)) continue;
                    HttpURLConnection completeConn = null;
                    BufferedReader completeReader = null;
                    OutputStream completeOs = null;
                    try {
                        completeConn = (HttpURLConnection) new URL(completeUrl).openConnection();
                        completeConn.setRequestMethod("POST");
                        completeConn.setDoOutput(true);
                        completeConn.setUseCaches(false);
                        completeConn.setConnectTimeout(15000);
                        completeConn.setReadTimeout(35000);
                        completeConn.setRequestProperty("Content-Type", "application/json");
                        if (authHeader != null && !authHeader.isEmpty()) {
                            completeConn.setRequestProperty("Authorization", authHeader);
                        }
                        // The length is fixed because the exact body size is known before the
                        // connection opens.
                        completeConn.setFixedLengthStreamingMode(bodyBytes.length);
                        completeOs = completeConn.getOutputStream();
                        completeOs.write(bodyBytes);
                        completeOs.flush();
                        completeOs.close();
                        completeOs = null;

                        int responseCode = completeConn.getResponseCode();
                        // For 2xx and 3xx the body comes from the input stream; for other codes it
                        // comes from the error stream.
                        InputStream cis = (responseCode >= 200 && responseCode < 400)
                                ? completeConn.getInputStream()
                                : completeConn.getErrorStream();
                        StringBuilder cBuilder = new StringBuilder();
                        if (cis != null) {
                            completeReader = new BufferedReader(new InputStreamReader(cis, StandardCharsets.UTF_8));
                            char[] cBuf = new char[4096];
                            int cRead;
                            // Reading stops once the builder reaches 262,144 chars. The check runs
                            // after each read, so the chunk that crosses the limit is dropped.
                            while ((cRead = completeReader.read(cBuf)) != -1 && cBuilder.length() < 262144) {
                                cBuilder.append(cBuf, 0, cRead);
                            }
                        }
                        completeResponse = cBuilder.toString();
                        // These hold the last reply received, so a non-2xx reply also ends up in
                        // the result.
                        completeStatus = responseCode;
                        if (responseCode >= 200 && responseCode < 300) {
                            // A reply that is not JSON leaves fargateDispatched false but still
                            // counts as accepted.
                            try { fargateDispatched = new JSONObject(completeResponse).optBoolean("autoDispatched", false); } catch (Throwable ignored) {}
                            completeAccepted = true;
                            break;
                        }
                        if (responseCode == 400 || responseCode == 401 || responseCode == 403 || responseCode == 422) {
                            // The request itself was rejected; stop trying further endpoints.
                            break;
                        }
                    } catch (Throwable ignored) {
                        // Try the next endpoint.
                    } finally {
                        if (completeOs != null) { try { completeOs.close(); } catch (Throwable ignored) {} }
                        if (completeReader != null) { try { completeReader.close(); } catch (Throwable ignored) {} }
                        if (completeConn != null) { try { completeConn.disconnect(); } catch (Throwable ignored) {} }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        progressRunning.set(false);
        MainActivity.mainHandler.removeCallbacks(progressTicker);
        final boolean success = multipartCompleted;
        String resultJson;
        try {
            JSONObject result = new JSONObject();
            // "ok" reflects only the part uploads, while "multipartCompleted" reflects acceptance
            // by a completion endpoint. The result can therefore have ok true and
            // multipartCompleted false.
            result.put("ok", success);
            result.put("status", lastStatus.get());
            result.put("bytesSent", bytesSent.get());
            result.put("sentBytes", bytesSent.get());
            result.put("parts", completedParts);
            result.put("multipartCompleted", completeAccepted);
            result.put("fargateDispatched", fargateDispatched);
            if (completeStatus > 0) result.put("completeStatus", completeStatus);
            if (completeResponse != null && !completeResponse.isEmpty()) result.put("completeResponseJson", completeResponse);
            if (fileName != null) result.put("fileName", fileName);
            String resultError = errorMessage.get();
            // The error is added only when the upload failed.
            if (!success && resultError != null && !resultError.isEmpty()) result.put("error", resultError);
            resultJson = result.toString();
        } catch (Throwable ignored) {
            resultJson = "{}";
        }
        // Once the map holds more than 64 results, all of them are dropped before the new one is
        // added.
        if (MainActivity.pendingUploadResults.size() > 64) MainActivity.pendingUploadResults.clear();
        MainActivity.pendingUploadResults.put(requestId, resultJson);
        // Mode 4 of JsCallbackTask delivers the result on the main thread.
        MainActivity.mainHandler.post(new JsCallbackTask(this, resultJson, 4));
    }
}
