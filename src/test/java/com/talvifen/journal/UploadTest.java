/*
 * Drives the app's upload paths through the JsBridge against a local CloudStandIn HTTPS server,
 * then checks what that server stored. Some bridge calls answer directly with a boolean or a JSON
 * string. The asynchronous ones report back through the page callback __onNativeS3UploadComplete,
 * which awaitResult reads. The server starts before the activity, so its base URL is ready for
 * every request. It is stopped after each test, so stored objects, parts and hit counts never
 * carry over between tests.
 */
package com.talvifen.journal;

import static com.talvifen.journal.TestApp.awaitJs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.talvifen.journal.internal.JsBridge;
import com.talvifen.journal.stubs.CloudStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private CloudStandIn cloud;
    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start();
        activity = TestApp.start();
        bridge = TestApp.bridge(activity);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The result the page got through __onNativeS3UploadComplete(id, result) for this id. */
    private static JSONObject awaitResult(String id) throws Exception {
        // awaitJs yields the page call's argument list as text, such as "id", "{...}"; wrapping it
        // in brackets lets JSONArray parse both arguments at once.
        String args = awaitJs("__onNativeS3UploadComplete");
        JSONArray both = new JSONArray("[" + args + "]");
        assertEquals(id, both.getString(0));
        // The result arrives as a JSON string argument, so it is read as a string and then parsed
        // a second time.
        return new JSONObject(both.getString(1));
    }

    @Test
    public void jsonUploadLandsAndAClientErrorIsNotRetried() throws Exception {
        String body = "{\"report\":\"day\"}";
        assertTrue(bridge.uploadToS3Native(cloud.baseUrl() + "/reports/day.json", "application/json", body));
        assertEquals(body, new String(cloud.object("/reports/day.json"), StandardCharsets.UTF_8));

        // The server answers 403 to a PUT whose expires parameter, in seconds, lies before now;
        // expires=1 is always in the past, so this upload returns false.
        assertFalse(bridge.uploadToS3Native(cloud.baseUrl() + "/reports/late.json?expires=1", "application/json", body));
        // Hits are counted by path without the query, so exactly one hit shows the 403 was not
        // retried.
        assertEquals(1, cloud.hits("/reports/late.json"));
    }

    @Test
    public void rawVideoUploadStoresThePickedBytesAndWaitsForAck() throws Exception {
        byte[] video = TestVideos.bytes(300000);
        TestVideos.pick(activity, TestVideos.add("clip_4821.mp4", video, 1700000000000L));
        assertTrue(bridge.uploadRawVideoUriToS3Async(0, "clip_4821.mp4", video.length,
                cloud.baseUrl() + "/videos/clip.mp4", "video/mp4", "videos/clip.mp4"));

        JSONObject result = awaitResult("videos/clip.mp4");
        assertTrue(result.getBoolean("ok"));
        assertEquals(video.length, result.getLong("bytesSent"));
        assertArrayEquals(video, cloud.object("/videos/clip.mp4"));
        // The last progress call ends with bytes sent and total, both 300000 here, so the final
        // report covers the whole file.
        assertTrue(TestApp.findJs("__onNativeS3UploadProgress").endsWith("," + video.length + "," + video.length));
        // The result stays in pendingUploadResults after it is delivered, until the page
        // acknowledges it by id.
        assertTrue(MainActivity.pendingUploadResults.containsKey("videos/clip.mp4"));
        bridge.ackNativeS3UploadComplete("videos/clip.mp4");
        assertFalse(MainActivity.pendingUploadResults.containsKey("videos/clip.mp4"));
    }

    @Test
    public void rawVideoUploadThenDispatchReachesTheLauncher() throws Exception {
        byte[] video = TestVideos.bytes(120000);
        TestVideos.pick(activity, TestVideos.add("clip.mp4", video, 1700000000000L));
        String dispatch = "{\"task\":\"analyze\",\"key\":\"videos/clip.mp4\"}";
        assertTrue(bridge.uploadRawVideoAndDispatchFargateAsync(0, "clip.mp4", video.length, cloud.baseUrl() + "/videos/clip.mp4",
                "video/mp4", "videos/clip.mp4", "Bearer token-1", dispatch, cloud.baseUrl() + "/dispatch"));

        JSONObject result = awaitResult("videos/clip.mp4");
        assertTrue(result.getBoolean("fargateDispatched"));
        assertArrayEquals(video, cloud.object("/videos/clip.mp4"));
        // The launcher keeps each POST body in arrival order, so the first entry is the dispatch
        // JSON sent after the video landed.
        assertEquals(dispatch, cloud.dispatches.get(0));
    }

    @Test
    public void framesOfThePickedVideoAreUploadedAsTheStreamJson() throws Exception {
        Uri uri = TestVideos.add("squat.mp4", TestVideos.bytes(50000), 1700000000000L);
        TestVideos.pick(activity, uri);
        TestVideos.decodable(activity, uri, 4000, 320, 180, 150, 10);
        JSONObject result = new JSONObject(bridge.optimizeAndUploadToS3Native(0, "squat.mp4", 50000,
                cloud.baseUrl() + "/streams/squat.json", "{\"videoDate\":\"2026-12-01\"}"));
        // result.toString() is the failure message, so a false flag shows the whole answer.
        assertTrue(result.toString(), result.getBoolean("uploaded"));
        assertEquals(15, result.getInt("frameCount"));
        JSONObject stream = new JSONObject(new String(cloud.object("/streams/squat.json"), StandardCharsets.UTF_8));
        assertEquals("ck_tier1_video_stream_v1", stream.getString("format"));
        // The videoDate from the metadata JSON passed to the bridge is carried into the stored
        // stream.
        assertEquals("2026-12-01", stream.getString("videoDate"));
        assertEquals(320, stream.getInt("width"));
        assertTrue(stream.getJSONArray("frames").getJSONObject(0).getString("jpegBase64").startsWith("data:image/jpeg;base64,"));
    }

    private JSONArray partUrls(String key, int count) throws Exception {
        JSONArray parts = new JSONArray();
        for (int n = 1; n <= count; n++) {
            // Part numbers start at 1; the uploadId in the query makes the server store each body
            // as a part, keyed by path, upload id and number, instead of as an object.
            parts.put(new JSONObject().put("partNumber", n).put("uploadUrl", cloud.baseUrl() + "/" + key + "?partNumber=" + n + "&uploadId=U1"));
        }
        return parts;
    }

    private JSONObject multipart(byte[] video, JSONArray parts, long partSize) throws Exception {
        TestVideos.pick(activity, TestVideos.add("big.mp4", video, 1700000000000L));
        String completeUrls = new JSONArray().put(cloud.baseUrl() + "/multipart/complete").toString();
        // The key matches the part URLs' path, so completion finds the parts and stores the joined
        // object under "/videos/big.mp4"; the server also reads a parts list of PartNumber and
        // ETag pairs, which the app adds to this body.
        String completeBody = new JSONObject().put("key", "videos/big.mp4").put("uploadId", "U1").toString();
        // In the order MultipartUploadTask takes them: part URLs, content type, transfer id,
        // completion URLs, auth header, completion body.
        assertTrue(bridge.uploadRawVideoMultipartToS3Async(0, "big.mp4", video.length, partSize, parts.toString(),
                "video/mp4", "transfer-1", completeUrls, "Bearer token-1", completeBody));
        return awaitResult("transfer-1");
    }

    @Test
    public void multipartUploadJoinsThePartsIntoTheVideo() throws Exception {
        byte[] video = TestVideos.bytes(200000);
        // 200000 bytes in 65536-byte parts gives four parts: three full ones totalling 196608
        // bytes and a last one of 3392.
        JSONObject result = multipart(video, partUrls("videos/big.mp4", 4), 65536);
        assertTrue(result.toString(), result.getBoolean("ok"));
        assertTrue(result.toString(), result.getBoolean("multipartCompleted"));
        assertEquals(4, result.getJSONArray("parts").length());
        assertArrayEquals(video, cloud.object("/videos/big.mp4"));
    }

    @Test
    public void overlappingPartRangesAreTrimmedSoNoByteIsSentTwice() throws Exception {
        byte[] video = TestVideos.bytes(150000);
        JSONArray parts = partUrls("videos/big.mp4", 2);
        // byteEnd is inclusive, so the first part covers bytes 0 to 99999, which is 100000 bytes.
        parts.getJSONObject(0).put("byteStart", 0).put("byteEnd", 99999);
        // The second range starts at 90000, inside the first; unless the upload moves its start to
        // 100000, 10000 bytes go twice and the joined object is 160000 bytes, failing the
        // comparison below.
        parts.getJSONObject(1).put("byteStart", 90000).put("byteEndExclusive", 150000);
        JSONObject result = multipart(video, parts, 100000);
        assertTrue(result.getBoolean("multipartCompleted"));
        assertArrayEquals(video, cloud.object("/videos/big.mp4"));
    }
}
