/*
 * A ContentProvider under AUTHORITY serves temporary files added by name, answering
 * OpenableColumns queries and read-only opens. Static helpers prepare the test side: add writes
 * the bytes and records the name, decodable feeds Robolectric's metadata retriever a duration, a
 * size and frames for a URI, and pick runs the WebView file chooser and then delivers the activity
 * result. The maps are static so that the provider instance Robolectric creates sees what the
 * static helpers store. Their entries persist across tests in one JVM.
 */
package com.talvifen.journal;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** A gallery app's provider of picked videos, and the picking itself as the page and system do it. */
public class TestVideos extends ContentProvider {
    /**
     * Used both to register the provider and to build the URIs that add returns.
     */
    public static final String AUTHORITY = "com.example.videos";
    /**
     * Keyed by the URI's last path segment. Adding the same name again replaces the earlier file
     * and time.
     */
    private static final Map<String, File> files = new HashMap<>();
    private static final Map<String, Long> modified = new HashMap<>();

    /** A video file of these bytes served by the provider, and its content URI. */
    public static Uri add(String name, byte[] bytes, long lastModifiedMs) throws Exception {
        Robolectric.setupContentProvider(TestVideos.class, AUTHORITY);
        File file = File.createTempFile("video", ".mp4");
        // Removed only when the JVM exits, not after each test.
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        files.put(name, file);
        modified.put(name, lastModifiedMs);
        return Uri.parse("content://" + AUTHORITY + "/video/" + name);
    }

    /**
     * Deterministic content: i * 31 + i / 251 keeps its low 8 bits as a byte. For example, i = 9
     * gives 279, stored as 23.
     */
    public static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + i / 251);
        return bytes;
    }

    /**
     * Gives the decoder a width x height video of durationMs, with a distinct frame at every
     * "every"-th of the frameCount times, at the size the app asks for (no upscaling, sides at
     * most 352 px).
     */
    public static void decodable(Context context, Uri uri, long durationMs, int width, int height, int frameCount, int every) {
        DataSource source = DataSource.toDataSource(context, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        double seconds = durationMs / 1000.0;
        // Only downscales, so that the longer side is at most 352. For example, 1920x1080 gives a
        // scale of 352 / 1920.
        double scale = Math.min(1.0, 352.0 / Math.max(width, height));
        // Halving, rounding and doubling makes each side even. For example, 1920x1080 becomes
        // 352x198, while 320x240 stays 320x240.
        int frameWidth = (int) Math.round(width * scale / 2.0) * 2;
        int frameHeight = (int) Math.round(height * scale / 2.0) * 2;
        for (int i = 0; i < frameCount; i += every) {
            // Spreads frame i over the video as i / (frameCount - 1) times max(1.2, seconds -
            // 0.08) plus 0.04 s, in microseconds. For example, 10000 ms with 5 frames gives 40000
            // at i = 0, 5000000 at i = 2 and 9960000 at i = 4.
            long timeUs = Math.round(1E06 * ((double) i / (frameCount - 1) * Math.max(1.2, seconds - 0.08) + 0.04));
            Bitmap frame = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            // Each index gets its own colour, so the registered frames differ from one another.
            frame.eraseColor(Color.rgb((i * 37) % 256, (i * 11) % 256, 255 - i % 256));
            ShadowMediaMetadataRetriever.addScaledFrame(source, timeUs, frameWidth, frameHeight, frame);
        }
    }

    /** The page opens the file chooser for videos and the user picks these; returns what the page got. */
    public static Uri[] pick(MainActivity activity, int resultCode, Uri... uris) throws Exception {
        // A one-element array lets the lambda store the callback's value for the method to return.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        activity.webView.getWebChromeClient().onShowFileChooser(activity.webView, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"video/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        // With no URIs, data stays null, which is what a pick with no selection delivers.
        Intent data = null;
        if (uris.length > 0) {
            data = new Intent();
            // The first URI makes the ClipData and each later URI is added as another item, in the
            // given order.
            ClipData clip = ClipData.newRawUri("videos", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        // The selection is delivered through request code 2001 with the caller's result code.
        activity.onActivityResult(2001, resultCode, data);
        // Waits at most 5 s on MainActivity.batchLatch. The await result is ignored, so after a
        // timeout this returns whatever the callback got, possibly null.
        MainActivity.batchLatch.await(5, TimeUnit.SECONDS);
        return received[0];
    }

    /**
     * The common case: RESULT_OK, and the page must have received a non-null array.
     */
    public static Uri[] pick(MainActivity activity, Uri... uris) throws Exception {
        Uri[] picked = pick(activity, Activity.RESULT_OK, uris);
        assertNotNull(picked);
        return picked;
    }

    private static String name(Uri uri) {
        return uri.getLastPathSegment();
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "video/mp4"; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // An unknown name yields a null cursor instead of an empty one.
        File file = files.get(name(uri));
        if (file == null) return null;
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        // Columns other than display name, size and last_modified stay null in the single row.
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = name(uri);
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            else if ("last_modified".equals(projection[i])) row[i] = modified.get(name(uri));
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // An unknown name throws. The requested mode is ignored and every open is read-only.
        File file = files.get(name(uri));
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Writes are not supported: insert returns null, and delete and update report zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
