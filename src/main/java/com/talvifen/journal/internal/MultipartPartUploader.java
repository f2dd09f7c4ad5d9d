/*
 * Uploads byte ranges of one file as numbered parts of a multipart upload, with several workers
 * sharing the same counters and sharing one results array. Each worker claims the next part index
 * from a shared counter and works out the part's byte range from its JSON entry. It then PUTs
 * those bytes to the part's HTTPS URL, retrying up to three attempts, and stores the returned ETag
 * in completedParts at that index. Progress is the sum of bytes from finished parts and bytes
 * written so far for parts in flight, posted to the main thread at most about every 250 ms. The
 * first failure message wins in firstError and sets cancelled, which stops every worker at its
 * next check.
 */
package com.talvifen.journal.internal;

import android.net.Uri;
import android.os.SystemClock;
import android.system.Os;

import com.talvifen.journal.MainActivity;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MultipartPartUploader implements Runnable {
    /**
     * Only its context, used to open the file by URI, and its contentType, sent on every PUT, are
     * read here.
     */
    public final MultipartUploadTask session;
    /**
     * Shared stop flag: any worker that fails a part sets it, and each worker checks it before
     * claiming a part and before each attempt.
     */
    public final AtomicBoolean cancelled;
    /**
     * Shared cursor over the part list; getAndIncrement hands each index to exactly one worker.
     */
    public final AtomicInteger nextPartIndex;
    public final int partCount;
    public final JSONArray parts;
    /**
     * Holds the first error message; it is replaced only while it still holds the empty string, so
     * later failures never overwrite the earliest one.
     */
    public final AtomicReference firstError;
    public final long partSize;
    public final long fileSize;
    /**
     * Part number to bytes written so far in the current attempt of a part still in flight;
     * entries are removed on retry and when a part ends so they are not counted twice.
     */
    public final ConcurrentHashMap bytesByPart;
    public final FileDescriptor fileDescriptor;
    public final Uri fileUri;
    public final long totalBytes;
    /**
     * Sum of the lengths of fully uploaded parts only; in-flight bytes live in bytesByPart.
     */
    public final AtomicLong uploadedBytes;
    public final AtomicLong progress;
    /**
     * elapsedRealtime of the last progress post, shared so that workers together post at most
     * about once per 250 ms.
     */
    public final AtomicLong lastProgressPostTime;
    public final AtomicInteger lastResponseCode;
    /**
     * Indexed by part index, not by finish order, so the array keeps part order however the
     * workers interleave; a skipped part leaves its slot unset.
     */
    public final JSONObject[] completedParts;
    /**
     * Counted down exactly once per run call, in the outer finally, including after early returns
     * and failures.
     */
    public final CountDownLatch done;

    /**
     * Only stores references; the mutable objects are meant to be the same instances passed to
     * every worker so that they share state.
     */
    public MultipartPartUploader(MultipartUploadTask session, AtomicBoolean cancelled, AtomicInteger nextPartIndex, int partCount, JSONArray parts, AtomicReference firstError, long partSize, long fileSize, ConcurrentHashMap bytesByPart, FileDescriptor fileDescriptor, Uri fileUri, long totalBytes, AtomicLong uploadedBytes, AtomicLong progress, AtomicLong lastProgressPostTime, AtomicInteger lastResponseCode, JSONObject[] completedParts, CountDownLatch done) {
        this.session = session;
        this.cancelled = cancelled;
        this.nextPartIndex = nextPartIndex;
        this.partCount = partCount;
        this.parts = parts;
        this.firstError = firstError;
        this.partSize = partSize;
        this.fileSize = fileSize;
        this.bytesByPart = bytesByPart;
        this.fileDescriptor = fileDescriptor;
        this.fileUri = fileUri;
        this.totalBytes = totalBytes;
        this.uploadedBytes = uploadedBytes;
        this.progress = progress;
        this.lastProgressPostTime = lastProgressPostTime;
        this.lastResponseCode = lastResponseCode;
        this.completedParts = completedParts;
        this.done = done;
    }

    @Override
    public final void run() {
        // One 64 KiB buffer per worker, reused for skipping, reading and writing across all its
        // parts and attempts.
        byte[] buffer = new byte[65536];
        try {
            while (!cancelled.get()) {
                int index = nextPartIndex.getAndIncrement();
                if (index >= partCount) {
                    break;
                }
                JSONObject part = parts.optJSONObject(index);
                if (part == null) {
                    continue;
                } else {
                    // Part numbers default to 1-based, so index 0 becomes part 1.
                    int partNumber = part.optInt("partNumber", index + 1);
                    String uploadUrl = part.optString("uploadUrl", "");
                    // A bad URL is not retried: the error is recorded, all workers are cancelled
                    // and this worker stops.
                    if (uploadUrl == null || !uploadUrl.startsWith("https://")) {
                        String msg = "Invalid presigned URL for part " + partNumber;
                        Object cur;
                        // Retries the swap only while the value is still empty; once any message
                        // is present the loop exits and keeps that message.
                        do {
                            boolean ok = firstError.compareAndSet("", msg);
                            if (ok) {
                                break;
                            }
                            cur = firstError.get();
                        } while (cur == "");
                        cancelled.set(true);
                        return;
                    }
                    // index is widened to long by the multiplication with partSize, so large
                    // offsets do not overflow int.
                    long partStart = index * partSize;
                    long byteStart = Math.max(0L, part.optLong("byteStart", partStart));
                    // Example: partSize 5,242,880, fileSize 12,000,000, index 2 gives byteStart
                    // 10,485,760 and a default end of min(12,000,000, 15,728,640) - 1 =
                    // 11,999,999.
                    long defaultEndInclusive = Math.min(fileSize, byteStart + partSize) - 1;
                    // An explicit byteEndExclusive takes priority and is converted to inclusive;
                    // otherwise an inclusive byteEnd is used, falling back to the computed
                    // default.
                    long endValue = (!part.has("byteEndExclusive") || part.isNull("byteEndExclusive")) ? part.optLong("byteEnd", defaultEndInclusive) : part.optLong("byteEndExclusive", defaultEndInclusive + 1) - 1;
                    if (index + 1 < partCount) {
                        JSONObject nextPart = parts.optJSONObject(index + 1);
                        long nextStart = nextPart != null ? nextPart.optLong("byteStart", (index + 1) * partSize) : (index + 1) * partSize;
                        // Trims a range that runs into the next part. Example: byteStart 0, end
                        // 5,500,000 and next start 5,242,880 give end 5,242,879. The check only
                        // applies when the next part starts after this one.
                        if (nextStart > byteStart && endValue >= nextStart) {
                            endValue = nextStart - 1;
                        }
                    }
                    // Clamped to the last byte of the file; with the example above the length is
                    // 11,999,999 - 10,485,760 + 1 = 1,514,240.
                    long byteEnd = Math.min(endValue, fileSize - 1);
                    long length = (byteEnd - byteStart) + 1;
                    // An empty or inverted range is skipped without an upload and without a
                    // completedParts entry.
                    if (length <= 0) {
                        continue;
                    } else {
                        String etag = "";
                        boolean partUploaded = false;
                        int attempt = 0;
                        while (true) {
                            // At most three attempts, numbered 0 to 2; attempt == 2 below means
                            // the last one.
                            if (attempt >= 3 || partUploaded) {
                                break;
                            } else if (cancelled.get()) {
                                break;
                            } else {
                                if (attempt > 0) {
                                    // Drops the partial byte count of the failed attempt so
                                    // progress falls back before the part is resent from its
                                    // start.
                                    bytesByPart.remove(Integer.valueOf(partNumber));
                                    try {
                                        // Linear backoff: 800 ms before the second attempt and
                                        // 1,200 ms before the third. An interrupt cuts the wait
                                        // short and restores the interrupt flag.
                                        Thread.sleep((attempt + 1) * 400L);
                                    } catch (InterruptedException ie) {
                                        Thread.currentThread().interrupt();
                                    }
                                }
                                InputStream is = null;
                                OutputStream os = null;
                                HttpURLConnection conn = null;
                                try {
                                    // With a valid descriptor, reads use pread at absolute offsets
                                    // and need no seek. Otherwise a new stream is opened per
                                    // attempt and advanced to byteStart.
                                    boolean useFd = fileDescriptor != null && fileDescriptor.valid();
                                    if (!useFd) {
                                        is = session.context.getContentResolver().openInputStream(fileUri);
                                        if (is == null) {
                                            throw new RuntimeException("Could not open InputStream for part " + partNumber);
                                        }
                                        long toSkip = byteStart;
                                        while (toSkip > 0) {
                                            long skipped = is.skip(toSkip);
                                            if (skipped <= 0) {
                                                // skip() made no progress, so read and discard instead
                                                int toRead = (int) Math.min(buffer.length, toSkip);
                                                int readSkipped = is.read(buffer, 0, toRead);
                                                if (readSkipped < 0) {
                                                    throw new RuntimeException("Unexpected EOF while seeking to part " + partNumber);
                                                }
                                                toSkip -= readSkipped;
                                            } else {
                                                toSkip -= skipped;
                                            }
                                        }
                                    }
                                    // A new connection per attempt, so a retry resends the whole
                                    // part body.
                                    conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
                                    conn.setRequestMethod("PUT");
                                    conn.setDoOutput(true);
                                    conn.setUseCaches(false);
                                    conn.setConnectTimeout(12000);
                                    conn.setReadTimeout(90000);
                                    conn.setRequestProperty("Content-Type", session.contentType);
                                    // Sends a Content-Length of exactly length and streams the
                                    // body instead of buffering it all in memory; writing more or
                                    // fewer bytes makes the request fail.
                                    conn.setFixedLengthStreamingMode(length);
                                    os = conn.getOutputStream();
                                    long remaining = length;
                                    long readPos = byteStart;
                                    long partWritten = 0;
                                    while (remaining > 0) {
                                        int toRead = (int) Math.min(buffer.length, remaining);
                                        // pread reads at readPos without moving the descriptor's
                                        // shared file offset, so workers on one descriptor do not
                                        // disturb each other.
                                        int read = useFd ? Os.pread(fileDescriptor, buffer, 0, toRead, readPos) : is.read(buffer, 0, toRead);
                                        if (useFd) {
                                            if (read > 0) {
                                                readPos += read;
                                            } else {
                                                // A pread result of zero means the file ended before
                                                // the range did, so the attempt fails.
                                                throw new RuntimeException("Unexpected EOF in Os.pread for part " + partNumber);
                                            }
                                        } else if (read < 0) {
                                            throw new RuntimeException("Unexpected EOF while streaming part " + partNumber);
                                        }
                                        os.write(buffer, 0, read);
                                        remaining -= read;
                                        partWritten += read;
                                        bytesByPart.put(Integer.valueOf(partNumber), Long.valueOf(partWritten));
                                        long totalInFlight = 0;
                                        // Sums the in-flight bytes of every part currently being
                                        // sent by any worker, not just this one.
                                        for (Object value : bytesByPart.values()) {
                                            Long written = (Long) value;
                                            if (written != null) {
                                                totalInFlight += written.longValue();
                                            }
                                        }
                                        // Capped at totalBytes. Example: 10,485,760 bytes finished
                                        // plus 65,536 in flight gives 10,551,296.
                                        long displayed = Math.min(totalBytes, uploadedBytes.get() + totalInFlight);
                                        progress.set(displayed);
                                        long now = SystemClock.elapsedRealtime();
                                        long last = lastProgressPostTime.get();
                                        // The compare-and-set lets only one worker post per 250 ms
                                        // window; reaching totalBytes always posts, so the final
                                        // value is shown.
                                        if ((now - last >= 250 && lastProgressPostTime.compareAndSet(last, now)) || displayed >= totalBytes) {
                                            MainActivity.mainHandler.post(new UploadProgressTicker(this, displayed));
                                        }
                                    }
                                    os.flush();
                                    os.close();
                                    // already closed, keep the cleanup below from closing it again
                                    os = null;
                                    // Blocks until the server answers; the 90-second read timeout
                                    // applies here.
                                    int code = conn.getResponseCode();
                                    // Shared by all workers, so it holds whichever code was
                                    // received last.
                                    lastResponseCode.set(code);
                                    if (code >= 200 && code < 300) {
                                        // Tries the header name exactly, then lowercase, then a
                                        // case-insensitive scan of all headers, taking the first
                                        // value found.
                                        String rawEtag = conn.getHeaderField("ETag");
                                        if (rawEtag == null || rawEtag.isEmpty()) {
                                            rawEtag = conn.getHeaderField("etag");
                                        }
                                        if (rawEtag == null || rawEtag.isEmpty()) {
                                            Map<String, List<String>> headers = conn.getHeaderFields();
                                            if (headers != null) {
                                                for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                                                    if (e.getKey() != null && "etag".equalsIgnoreCase(e.getKey())) {
                                                        List<String> values = e.getValue();
                                                        if (values != null && !values.isEmpty()) {
                                                            rawEtag = values.get(0);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (rawEtag == null || rawEtag.trim().isEmpty()) {
                                            // A 2xx response without an ETag counts as a failed
                                            // attempt and goes to the catch below, so it is
                                            // retried.
                                            throw new RuntimeException("Upload part " + partNumber + " response missing ETag header");
                                        }
                                        etag = rawEtag.trim();
                                        partUploaded = true;
                                    } else {
                                        String httpMsg = "Multipart upload part " + partNumber + " HTTP " + code;
                                        // Codes outside 4xx, plus 408 and 429, are treated as
                                        // retryable; the loop simply moves on to the next attempt.
                                        if (code < 400 || code >= 500 || code == 408 || code == 429) {
                                            // retryable status; reported only after the last attempt
                                            if (attempt == 2) {
                                                while (true) {
                                                    boolean ok = firstError.compareAndSet("", httpMsg);
                                                    if (ok) {
                                                        break;
                                                    }
                                                    Object cur = firstError.get();
                                                    if (cur != "") {
                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            // For other 4xx codes the error is recorded at once
                                            // and resources are released here, because the break
                                            // below skips the cleanup that follows.
                                            while (true) {
                                                boolean ok = firstError.compareAndSet("", httpMsg);
                                                if (ok) {
                                                    break;
                                                }
                                                Object cur = firstError.get();
                                                if (cur != "") {
                                                    break;
                                                }
                                            }
                                            if (is != null) {
                                                try {
                                                    is.close();
                                                } catch (Throwable ignored) {
                                                }
                                            }
                                            try {
                                                conn.disconnect();
                                            } catch (Throwable ignored) {
                                            }
                                            // other client errors are not retried
                                            break;
                                        }
                                    }
                                    // Cleanup on success or after a retryable status; os is
                                    // already closed and null by this point.
                                    if (is != null) {
                                        try {
                                            is.close();
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                    try {
                                        conn.disconnect();
                                    } catch (Throwable ignored) {
                                    }
                                } catch (Throwable failure) {
                                    try {
                                        if (attempt == 2) {
                                            String failureMsg = failure.getMessage() != null ? failure.getMessage() : failure.getClass().getSimpleName();
                                            while (true) {
                                                boolean ok = firstError.compareAndSet("", failureMsg);
                                                if (ok) {
                                                    break;
                                                }
                                                Object cur = firstError.get();
                                                if (cur != "") {
                                                    break;
                                                }
                                            }
                                        }
                                    } finally {
                                        // os can still be open here if the failure happened
                                        // mid-write.
                                        if (os != null) {
                                            try {
                                                os.close();
                                            } catch (Throwable ignored) {
                                            }
                                        }
                                        if (is != null) {
                                            try {
                                                is.close();
                                            } catch (Throwable ignored) {
                                            }
                                        }
                                        if (conn != null) {
                                            try {
                                                conn.disconnect();
                                            } catch (Throwable ignored) {
                                            }
                                        }
                                    }
                                }
                                attempt++;
                            }
                        }
                        // The part's bytes are now either moved into uploadedBytes below or
                        // abandoned, so its in-flight count is dropped in both cases.
                        bytesByPart.remove(Integer.valueOf(partNumber));
                        // Reached after three failed attempts, a non-retryable status, or
                        // cancellation by another worker; setting cancelled stops the remaining
                        // workers too.
                        if (!partUploaded) {
                            cancelled.set(true);
                            return;
                        }
                        // The part is counted only after it succeeds, so a retried part is never
                        // counted twice.
                        long up = uploadedBytes.addAndGet(length);
                        long current = Math.min(totalBytes, up);
                        progress.set(current);
                        JSONObject obj = new JSONObject();
                        // Entry keys are capitalised PartNumber and ETag, as this part list is
                        // expected to use.
                        obj.put("PartNumber", partNumber);
                        obj.put("ETag", etag);
                        completedParts[index] = obj;
                    }
                }
            }
        } catch (Throwable t) {
            // Catches anything thrown outside a single attempt, such as a failure to build the
            // result object; it records the message if no error is set yet and stops all workers.
            String msg = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
            while (true) {
                boolean ok = firstError.compareAndSet("", msg);
                if (ok) {
                    break;
                }
                Object cur = firstError.get();
                if (cur != "") {
                    break;
                }
            }
            cancelled.set(true);
        } finally {
            // Lets the thread waiting on the latch proceed once all workers have finished,
            // whatever their outcome.
            done.countDown();
        }
    }
}
