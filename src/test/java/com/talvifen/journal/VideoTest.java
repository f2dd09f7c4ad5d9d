/*
 * Checks the video side of MainActivity through the JsBridge. It covers picking videos, keeping
 * and restoring the picked batch, turning a picked clip into stream JSON, and the foreground
 * upload service with its notification and keep-screen flag. It also covers handing stored upload
 * results to the page on resume. TestVideos adds media with a name, bytes and last-modified time,
 * and answers the picker. MainActivity's batch fields and pendingUploadResults are static and
 * outlive any one activity instance, which the restart and resume tests rely on.
 */
package com.talvifen.journal;

import static com.talvifen.journal.TestApp.awaitJs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.talvifen.journal.internal.JsBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void setUp() {
        activity = TestApp.start();
        bridge = TestApp.bridge(activity);
    }

    private boolean screenKeptOn() {
        // FLAG_KEEP_SCREEN_ON is one bit among the window flags, so it is masked out rather than
        // compared whole.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void pickedVideosBecomeTheListedBatchAndStartTheUploadService() throws Exception {
        Uri first = TestVideos.add("set1_4821.mp4", TestVideos.bytes(1000), 1700000000000L);
        Uri second = TestVideos.add("set2.mp4", TestVideos.bytes(2000), 1700000060000L);
        Uri[] picked = TestVideos.pick(activity, first, second);
        // The picker is the system photo picker, narrowed to video types.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("video/*", picker.getType());
        assertEquals(2, picked.length);

        JSONArray listed = new JSONArray(bridge.getCachedBatchVideoMetaListJson());
        assertEquals("set1_4821.mp4", listed.getJSONObject(0).getString("fileName"));
        assertEquals(2000, listed.getJSONObject(1).getLong("fileSize"));
        assertEquals(1700000060000L, listed.getJSONObject(1).getLong("lastModifiedMs"));
        // Picking alone starts VideoUploadService, before any upload call from the page.
        assertEquals(MainActivity.VideoUploadService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // After a restart the batch comes back from what was stored.
        MainActivity.batchUris = new Uri[0];
        MainActivity.uriLookup.clear();
        MainActivity.batchUrisJson = "[]";
        // With batchUris, uriLookup and batchUrisJson emptied just above, the restarted activity
        // cannot reuse the in-memory batch and must rebuild the same list.
        MainActivity restarted = TestApp.start();
        assertEquals(listed.toString(), new JSONArray(TestApp.bridge(restarted).getCachedBatchVideoMetaListJson()).toString());
        // Once restored, the second URI is found again by its file name and size.
        assertEquals(second, restarted.resolveVideoUri("set2.mp4", 2000, -1));
    }

    @Test
    public void cancelledPickAnswersThePageWithNull() throws Exception {
        // A cancelled pick hands the page null in place of a URI list.
        assertNull(TestVideos.pick(activity, Activity.RESULT_CANCELED));
    }

    @Test
    public void frameStreamOfAPickedVideo() throws Exception {
        Uri uri = TestVideos.add("bench.mp4", TestVideos.bytes(4000), 1700000000000L);
        TestVideos.pick(activity, uri);
        TestVideos.decodable(activity, uri, 2000, 1280, 720, 18, 1);
        JSONObject stream = new JSONObject(bridge.extractVideoStreamNative("bench.mp4", 4000, 18));
        assertEquals("ck_tier1_video_stream_v1", stream.getString("format"));
        // 1280x720 becomes 352x198: both sides are scaled by 0.275, keeping the 16:9 shape.
        assertEquals(352, stream.getInt("width"));
        assertEquals(198, stream.getInt("height"));
        assertEquals(18, stream.getJSONArray("frames").length());
        assertEquals(9.0, stream.getDouble("fps"), 0.001);
        assertTrue(stream.getJSONArray("frames").getJSONObject(17).getString("jpegBase64").startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void clipOfAtMost300MsGivesNoStream() throws Exception {
        Uri uri = TestVideos.add("blip.mp4", TestVideos.bytes(400), 1700000000000L);
        TestVideos.pick(activity, uri);
        TestVideos.decodable(activity, uri, 300, 640, 360, 20, 1);
        // The answer is an empty string rather than stream JSON when no stream is made for the
        // clip.
        assertEquals("", bridge.extractVideoStreamNative("blip.mp4", 400, 20));
    }

    @Test
    public void uploadActiveRunsTheServiceWithItsNotificationUntilStoppedOrTimedOut() {
        bridge.setVideoUploadActive(true, "Uploading set 1 of 3");
        // The bridge call takes effect on the main looper, so the looper is drained before the
        // service intent and the window flags are read.
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals("Uploading set 1 of 3", start.getStringExtra("extra_upload_status"));
        assertTrue(screenKeptOn());
        ServiceController<MainActivity.VideoUploadService> service =
                Robolectric.buildService(MainActivity.VideoUploadService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // startCommand puts the service in the foreground under notification id 1004, the same id
        // checked after stopping.
        assertEquals(1004, shadowOf(service.get()).getLastForegroundNotificationId());

        bridge.setVideoUploadActive(false, "");
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Turning uploads off removes that notification as well as clearing the keep-screen flag
        // below.
        assertNull(shadowOf(notifications).getNotification(1004));
        assertTrue(!screenKeptOn());

        // Android calls onTimeout when a data-sync foreground service runs past its allowed time;
        // the service passes this on to the page with the reason android_fgs_timeout.
        service.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertTrue(awaitJs("__onNativeUploadServiceTimeout").contains("android_fgs_timeout"));
    }

    @Test
    public void resultsThatArrivedWhileAwayAreDeliveredOnResume() throws Exception {
        TestApp.controller.pause();
        // The result is stored while paused, as if an upload finished while the page was away.
        MainActivity.pendingUploadResults.put("videos/a.mp4", "{\"ok\":true}");
        TestApp.controller.resume();
        // On resume the pending result reaches the page through the same callback as a live
        // upload: key first, then the result JSON as a string.
        JSONArray args = new JSONArray("[" + awaitJs("__onNativeS3UploadComplete") + "]");
        assertEquals("videos/a.mp4", args.getString(0));
        assertEquals("{\"ok\":true}", args.getString(1));
    }
}
