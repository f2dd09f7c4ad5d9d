/*
 * For each non-null URI, queries the content resolver for display name, size and last-modified
 * time, then registers the URI in MainActivity.uriLookup under several keys. It builds two
 * parallel JSON arrays of per-URI metadata as it goes. After the loop, the array without URIs goes
 * to MainActivity.batchUrisJson and the array with URIs goes to shared preferences, but only while
 * MainActivity.batchGeneration still equals batchToken. The latch is counted down in a finally
 * block, so a waiter is released even when the scan throws.
 */
package com.talvifen.journal.internal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.talvifen.journal.MainActivity;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

// Reads name, size and last-modified time of each batch URI, indexes the URIs under lookup keys
// and publishes the batch metadata.
public final class BatchUriScanner implements Runnable {
    /**
     * Null entries get no row and no lookup keys, but batchIndex is the loop index, so the rows
     * keep their original array positions and may have gaps.
     */
    public final Uri[] uris;
    public final Context context;
    /**
     * Compared with MainActivity.batchGeneration after the loop. A mismatch drops this scan's JSON
     * output, though the uriLookup entries it added stay.
     */
    public final long batchToken;
    /**
     * Counted down once per run, whether the results were published or not.
     */
    public final CountDownLatch latch;

    public BatchUriScanner(Uri[] uris, Context context, long batchToken, CountDownLatch latch) {
        this.uris = uris;
        this.context = context;
        this.batchToken = batchToken;
        this.latch = latch;
    }

    @Override
    public final void run() {
        try {
            // last_modified is not part of OpenableColumns. If a provider throws on this
            // projection, the two-column query is used instead.
            String[] proj = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "last_modified"};
            JSONArray cacheMeta = new JSONArray();
            JSONArray liveMeta  = new JSONArray();
            for (int i = 0; i < uris.length; i++) {
                Uri uri = uris[i];
                if (uri == null) continue;
                Cursor c = null;
                String fileName = "";
                // These defaults end up in the rows when the query fails or a column is absent: an
                // empty name, size 0 and time 0.
                long fileSize = 0L, lastModifiedMs = 0L;
                try {
                    try {
                        c = context.getContentResolver().query(uri, proj, null, null, null);
                    } catch (Throwable ignored) {
                        // Retry without last_modified
                        c = context.getContentResolver().query(uri,
                                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
                    }
                    if (c != null && c.moveToFirst()) {
                        int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex >= 0) fileName = c.getString(nameIndex);
                        int sizeIndex = c.getColumnIndex(OpenableColumns.SIZE);
                        if (sizeIndex >= 0 && !c.isNull(sizeIndex)) fileSize = c.getLong(sizeIndex);
                        int lastModifiedIndex = c.getColumnIndex("last_modified");
                        if (lastModifiedIndex >= 0 && !c.isNull(lastModifiedIndex)) lastModifiedMs = c.getLong(lastModifiedIndex);
                        // Index the URI by name, lowercase name, trailing digits and size
                        if (fileName != null && !fileName.isEmpty()) {
                            MainActivity.uriLookup.put(fileName, uri);
                            String lowerName = fileName.toLowerCase();
                            MainActivity.uriLookup.put("lower:" + lowerName, uri);
                            // Keeps the earliest-starting run of four or more digits that sits
                            // directly before an optional extension at the end. Example:
                            // clip_12345.mov gives 12345.
                            String digits = fileName.replaceAll("^.*?([0-9]{4,})(?:\\.[A-Za-z0-9]+)?$", "$1");
                            // When the pattern does not match, replaceAll returns the whole name
                            // unchanged. For example, a12.mp4 comes back as is and fails this
                            // check, so no digits key is added.
                            if (digits != null && digits.matches("^[0-9]{4,}$"))
                                MainActivity.uriLookup.put("digits:" + digits, uri);
                            // Size keys need a positive size, so unknown sizes never share a
                            // size:0 key. Later puts replace earlier ones, so when files share a
                            // key the last one scanned wins.
                            if (fileSize > 0) {
                                MainActivity.uriLookup.put(fileName + ":" + fileSize, uri);
                                MainActivity.uriLookup.put("size:" + fileSize, uri);
                            }
                        } else if (fileSize > 0) {
                            MainActivity.uriLookup.put("size:" + fileSize, uri);
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    // Closed in finally so a failure while reading columns does not leak the
                    // cursor; a close failure is ignored.
                    if (c != null) {
                        try { c.close(); } catch (Throwable ignored) {}
                    }
                }
                // cacheMeta keeps the URI for the saved preferences; liveMeta leaves it out
                try {
                    // The JSON rows are built outside the query try, so a failed query still
                    // yields a row with the default values.
                    JSONObject cacheRow = new JSONObject();
                    cacheRow.put("batchIndex", i);
                    cacheRow.put("uri", uri.toString());
                    cacheRow.put("fileName", fileName != null ? fileName : "");
                    cacheRow.put("fileSize", fileSize);
                    cacheRow.put("lastModifiedMs", lastModifiedMs);
                    cacheMeta.put(cacheRow);
                    JSONObject liveRow = new JSONObject();
                    liveRow.put("batchIndex", i);
                    liveRow.put("fileName", fileName != null ? fileName : "");
                    liveRow.put("fileSize", fileSize);
                    liveRow.put("lastModifiedMs", lastModifiedMs);
                    liveMeta.put(liveRow);
                } catch (Throwable ignored) {}
            }
            // Publish only if no newer batch has started meanwhile.
            if (MainActivity.batchGeneration.get() == batchToken) {
                // The page-facing copy leaves out URIs; only the preferences copy carries them.
                MainActivity.batchUrisJson = liveMeta.toString();
                try {
                    // apply() writes asynchronously, so the saved value may not yet be on disk
                    // when the latch is released.
                    context.getSharedPreferences("ck_rest_timer_prefs", Context.MODE_PRIVATE)
                            .edit().putString("cached_batch_uris_json_v1", cacheMeta.toString()).apply();
                } catch (Throwable ignored) {}
            }
        } finally {
            // Runs on every exit path, including an exception before publishing.
            latch.countDown();
        }
    }
}
