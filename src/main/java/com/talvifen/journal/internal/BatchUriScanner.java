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
    public final Uri[] uris;
    public final Context context;
    public final long batchToken;
    public final CountDownLatch latch;

    /**
     * uris may hold nulls. The latch is counted down exactly once per run.
     */
    public BatchUriScanner(Uri[] uris, Context context, long batchToken, CountDownLatch latch) {
        this.uris = uris;
        this.context = context;
        this.batchToken = batchToken;
        this.latch = latch;
    }

    @Override
    public final void run() {
        try {
            // last_modified is not an OpenableColumns column, and a provider rejecting it triggers
            // the two-column retry.
            String[] proj = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "last_modified"};
            JSONArray cacheMeta = new JSONArray();
            JSONArray liveMeta  = new JSONArray();
            for (int bi = 0; bi < uris.length; bi++) {
                Uri uri = uris[bi];
                // Null entries get no metadata, so batchIndex values can have gaps.
                if (uri == null) continue;
                Cursor c = null;
                String fName = "";
                long fSize = 0L, fLastModified = 0L;
                try {
                    try {
                        c = context.getContentResolver().query(uri, proj, null, null, null);
                    } catch (Throwable ignored) {
                        // Retry without last_modified
                        c = context.getContentResolver().query(uri,
                                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
                    }
                    if (c != null && c.moveToFirst()) {
                        int nI = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        // getString may return null, and later uses check for that.
                        if (nI >= 0) fName = c.getString(nI);
                        int sI = c.getColumnIndex(OpenableColumns.SIZE);
                        // Missing or null columns leave size and time at 0.
                        if (sI >= 0 && !c.isNull(sI)) fSize = c.getLong(sI);
                        int lmI = c.getColumnIndex("last_modified");
                        if (lmI >= 0 && !c.isNull(lmI)) fLastModified = c.getLong(lmI);
                        // Index the URI by name, lowercase name, trailing digits and size
                        if (fName != null && !fName.isEmpty()) {
                            // Keys overwrite, so files sharing a name, digits or size resolve to
                            // the last one scanned.
                            MainActivity.uriLookup.put(fName, uri);
                            // Lowercasing uses the default locale.
                            String lkey = fName.toLowerCase();
                            MainActivity.uriLookup.put("lower:" + lkey, uri);
                            // Captures the digit run of length 4+ right before the extension, so
                            // "clip_123456.mp4" gives "123456". With no match the name comes back
                            // unchanged, and the check below rejects it.
                            String digPart = fName.replaceAll("^.*?([0-9]{4,})(?:\\.[A-Za-z0-9]+)?$", "$1");
                            if (digPart != null && digPart.matches("^[0-9]{4,}$"))
                                MainActivity.uriLookup.put("digits:" + digPart, uri);
                            if (fSize > 0) {
                                MainActivity.uriLookup.put(fName + ":" + fSize, uri);
                                MainActivity.uriLookup.put("size:" + fSize, uri);
                            }
                        } else if (fSize > 0) {
                            // A nameless file can be found only by size.
                            MainActivity.uriLookup.put("size:" + fSize, uri);
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    if (c != null) {
                        try { c.close(); } catch (Throwable ignored2) {}
                    }
                }
                // cacheMeta keeps the URI for the saved preferences; liveMeta leaves it out
                try {
                    // Written even when the query failed, with an empty name and zero size and
                    // time.
                    JSONObject cm = new JSONObject();
                    // Index into uris, not position in the output arrays.
                    cm.put("batchIndex", bi);
                    cm.put("uri", uri.toString());
                    cm.put("fileName", fName != null ? fName : "");
                    cm.put("fileSize", fSize);
                    cm.put("lastModifiedMs", fLastModified);
                    cacheMeta.put(cm);
                    JSONObject lm = new JSONObject();
                    lm.put("batchIndex", bi);
                    lm.put("fileName", fName != null ? fName : "");
                    lm.put("fileSize", fSize);
                    lm.put("lastModifiedMs", fLastModified);
                    liveMeta.put(lm);
                } catch (Throwable ignored) {}
            }
            // Publish only if no newer batch has started meanwhile.
            if (MainActivity.batchGeneration.get() == batchToken) {
                MainActivity.batchUrisJson = liveMeta.toString();
                try {
                    // apply() writes asynchronously, replacing the previous cached batch.
                    context.getSharedPreferences("ck_rest_timer_prefs", Context.MODE_PRIVATE)
                            .edit().putString("cached_batch_uris_json_v1", cacheMeta.toString()).apply();
                } catch (Throwable ignored) {}
            }
        } finally {
            // In finally, so a waiter is released even if scanning throws.
            latch.countDown();
        }
    }
}
