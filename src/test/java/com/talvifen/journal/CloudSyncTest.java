/*
 * Drives the native background cloud sync end to end against a local CloudStandIn server. Bridge
 * calls from the page store sign-in state in shared preferences and schedule jobs. A single sync
 * executor fetches the snapshot, and the result reaches the page as an
 * __onNativeCloudSnapshotFetched script call that the tests await. Each test gets a fresh server,
 * activity and bridge, and stops the server afterwards. Successful fetches are checked through the
 * payload, the file cache and the server's hit counts. Calls that should do nothing are checked by
 * draining the executor and then finding no page call.
 */
package com.talvifen.journal;

import static com.talvifen.journal.TestApp.awaitJs;
import static com.talvifen.journal.TestApp.findJs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import com.talvifen.journal.internal.JsBridge;
import com.talvifen.journal.stubs.CloudStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /**
     * Minimal snapshot with one set, so a delivered payload can be checked all the way down to its
     * exercise name.
     */
    private static final String SNAPSHOT = "{\"state\":{\"sets\":[{\"exercise\":\"Bench Press\",\"reps\":8}]}}";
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

    /**
     * Builds the auth JSON the page would pass to syncCloudAuthState. expiresAt is in epoch
     * milliseconds. The journal and fallback endpoints both default to the same sync path on the
     * local server, and the identity URL points at its root, so token refreshes also go to that
     * server.
     */
    private JSONObject auth(String idToken, long expiresAtMs) throws Exception {
        return new JSONObject().put("authenticated", true).put("idToken", idToken).put("expiresAt", expiresAtMs)
                .put("refreshToken", "refresh-1").put("clientId", "client-1")
                .put("journalEndpoint", cloud.baseUrl() + "/api/cloud-sync")
                .put("fallbackEndpoint", cloud.baseUrl() + "/api/cloud-sync")
                .put("cognitoIdpUrl", cloud.baseUrl() + "/");
    }

    private void signIn(JSONObject auth) {
        // The bridge takes the state as a JSON string, the form the page sends it in.
        bridge.syncCloudAuthState(auth.toString());
    }

    /** Signed in with a token the cloud accepts, and a snapshot stored at the sync path. */
    private void signedInWithSnapshot() throws Exception {
        cloud.acceptToken("token-1");
        cloud.put("/api/cloud-sync", SNAPSHOT);
        // An expiry one hour ahead (3600000 ms) keeps the token from counting as expired, so no
        // refresh happens before the fetch.
        signIn(auth("token-1", System.currentTimeMillis() + 3600000L));
    }

    private SharedPreferences prefs() {
        // Preferences file where the sync code keeps credentials and the last sync time; tests
        // read and edit it directly.
        return activity.getSharedPreferences("ck_bg_cloud_sync_prefs", Context.MODE_PRIVATE);
    }

    private JobScheduler jobs() {
        return (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private JSONObject awaitSnapshot() throws Exception {
        // Blocks until the page receives __onNativeCloudSnapshotFetched, then parses the JSON
        // string it was called with.
        return new JSONObject(TestApp.string(awaitJs("__onNativeCloudSnapshotFetched")));
    }

    /** Lets the single sync thread finish what was queued before this call. */
    private static void drainSync() throws Exception {
        // A no-op submitted to the single-thread executor can only run after every earlier task,
        // so get() returns once they are done. Idling the main looper then runs whatever they
        // posted back, so a missing page call means something.
        MainActivity.syncExecutor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signingInStoresCredentialsAndSchedulesPeriodicJobSigningOutClears() throws Exception {
        signIn(auth("token-1", System.currentTimeMillis() + 3600000L));
        assertTrue(prefs().getBoolean("authenticated", false));
        // The stored preferences mirror the auth fields under snake_case keys.
        assertEquals("token-1", prefs().getString("id_token", ""));
        assertEquals(cloud.baseUrl() + "/api/cloud-sync", prefs().getString("journal_endpoint", ""));
        // Job id 4101 is the id this test expects for the periodic sync scheduled at sign-in.
        assertNotNull(jobs().getPendingJob(4101));

        // Signing out needs only authenticated set to false; it removes the stored token and
        // cancels every pending job.
        bridge.syncCloudAuthState("{\"authenticated\":false}");
        assertFalse(prefs().contains("id_token"));
        assertTrue(jobs().getAllPendingJobs().isEmpty());
    }

    @Test
    public void manualSyncDeliversStoredSnapshotAndCachesIt() throws Exception {
        signedInWithSnapshot();
        bridge.triggerNativeBackgroundCloudSyncNow();

        JSONObject payload = awaitSnapshot();
        // The trigger field names what started the sync; a bridge call reports js_manual.
        assertEquals("js_manual", payload.getString("trigger"));
        assertEquals("Bench Press", payload.getJSONObject("snapshot").getJSONObject("state").getJSONArray("sets").getJSONObject(0).getString("exercise"));
        assertTrue(new File(activity.getFilesDir(), "ck_bg_cloud_sync_cache.json").isFile());
        // The cached JSON is the whole delivered payload, trigger included, not just the snapshot.
        assertEquals(payload.toString(), new JSONObject(bridge.getCachedCloudSyncSnapshotJson()).toString());
    }

    @Test
    public void expiredIdTokenIsRefreshedBeforeTheFetch() throws Exception {
        cloud.acceptRefreshToken("refresh-1");
        cloud.put("/api/cloud-sync", SNAPSHOT);
        // An expiresAt one second in the past makes the token expired, so the sync must first
        // refresh it with refresh-1.
        signIn(auth("expired-token", System.currentTimeMillis() - 1000L));
        bridge.triggerNativeBackgroundCloudSyncNow();

        JSONObject payload = awaitSnapshot();
        String refreshed = payload.getString("refreshedIdToken");
        assertEquals(refreshed, prefs().getString("id_token", ""));
        assertTrue(prefs().getLong("expires_at_ms", 0) > System.currentTimeMillis());
        // A single hit shows the expired token was never sent: only the refreshed token reached
        // the sync path.
        assertEquals(1, cloud.hits("/api/cloud-sync"));
    }

    @Test
    public void nothingIsFetchedWhenSignedOut() throws Exception {
        cloud.put("/api/cloud-sync", SNAPSHOT);
        bridge.triggerNativeBackgroundCloudSyncNow();
        // Nothing can be awaited because no call is expected; draining makes sure the sync had its
        // chance to run.
        drainSync();
        assertEquals(0, cloud.hits("/api/cloud-sync"));
        assertNull(findJs("__onNativeCloudSnapshotFetched"));
    }

    @Test
    public void clearingRemovesCacheAndJobs() throws Exception {
        signedInWithSnapshot();
        bridge.triggerNativeBackgroundCloudSyncNow();
        awaitSnapshot();

        bridge.clearBackgroundCloudSyncState();
        assertFalse(new File(activity.getFilesDir(), "ck_bg_cloud_sync_cache.json").exists());
        // After clearing, the cached snapshot reads back as an empty string, not null.
        assertEquals("", bridge.getCachedCloudSyncSnapshotJson());
        assertTrue(jobs().getAllPendingJobs().isEmpty());
    }

    @Test
    public void jobServiceRunsTheSync() throws Exception {
        signedInWithSnapshot();
        MainActivity.BackgroundCloudSyncJobService service =
                Robolectric.buildService(MainActivity.BackgroundCloudSyncJobService.class).create().get();
        // onStartJob returning true means, under the JobService contract, that the work goes on in
        // the background; a null parameter is enough for this path.
        assertTrue(service.onStartJob(null));
        assertEquals("job_oneshot", awaitSnapshot().getString("trigger"));
    }

    @Test
    public void leavingTheAppSchedulesFollowUpJobAndAlarmThatSyncs() throws Exception {
        signedInWithSnapshot();
        // Pausing and then stopping the activity schedules the follow-up job 4102 and a receiver
        // alarm.
        TestApp.controller.pause().stop();
        assertNotNull(jobs().getPendingJob(4102));
        // Leaving the app may fetch by itself, so the hit count is taken after draining and only
        // the alarm's extra fetch is checked.
        drainSync();
        int fetches = cloud.hits("/api/cloud-sync");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm followUp = null;
        // Picks the alarm whose PendingIntent targets a class named BackgroundSyncReceiver; alarms
        // with no operation are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .endsWith("BackgroundSyncReceiver")) followUp = alarm;
        }
        assertNotNull(followUp);
        // The alarm goes off a minute later, past the sync throttle.
        prefs().edit().putLong("last_bg_sync_ms", System.currentTimeMillis() - 60000L).commit();
        // Clearing the recorded scripts makes awaitSnapshot see the alarm's delivery, not the
        // earlier one.
        RecordingWebView.scripts.clear();
        alarms.fireAlarm(followUp);
        ShadowLooper.idleMainLooper();
        // A sync started by a broadcast reports "broadcast:" followed by the intent action.
        assertEquals("broadcast:com.talvifen.journal.ACTION_BG_CLOUD_SYNC_ALARM", awaitSnapshot().getString("trigger"));
        assertEquals(fetches + 1, cloud.hits("/api/cloud-sync"));
    }

    // Rules the sync rests on.

    @Test
    public void failedPrimaryFallsBackButUnauthorizedDoesNot() throws Exception {
        cloud.acceptToken("token-1");
        // Only the fallback path holds a snapshot, so the primary request to
        // /api/cloud-sync-missing fails and the snapshot has to come from the fallback.
        cloud.put("/api/cloud-sync-fallback", SNAPSHOT);
        signIn(auth("token-1", System.currentTimeMillis() + 3600000L).put("journalEndpoint", cloud.baseUrl() + "/api/cloud-sync-missing")
                .put("fallbackEndpoint", cloud.baseUrl() + "/api/cloud-sync-fallback"));
        bridge.triggerNativeBackgroundCloudSyncNow();
        awaitSnapshot();
        // The single hit on the missing path shows the primary is tried once before falling back.
        assertEquals(1, cloud.hits("/api/cloud-sync-missing"));

        // An unknown token (401) with no refresh possible never reaches the fallback.
        RecordingWebView.scripts.clear();
        signIn(auth("unknown-token", System.currentTimeMillis() + 3600000L).put("journalEndpoint", cloud.baseUrl() + "/api/cloud-sync-missing")
                .put("fallbackEndpoint", cloud.baseUrl() + "/api/cloud-sync-fallback"));
        // Removing the last sync time lets this second sync get past the throttle.
        prefs().edit().remove("last_bg_sync_ms").commit();
        bridge.triggerNativeBackgroundCloudSyncNow();
        drainSync();
        // The fallback count is still 1 from the first sync. This test never accepts refresh-1, so
        // the refresh fails and the fallback is skipped.
        assertEquals(1, cloud.hits("/api/cloud-sync-fallback"));
        assertNull(findJs("__onNativeCloudSnapshotFetched"));
    }

    @Test
    public void unauthorizedTokenIsRefreshedOnceThenTheKeyIsTried() throws Exception {
        cloud.acceptRefreshToken("refresh-1");
        cloud.put("/api/cloud-sync", SNAPSHOT);
        // revoked-token has not expired, but the server does not accept it, so the fetch gets a
        // 401 and one refresh follows.
        signIn(auth("revoked-token", System.currentTimeMillis() + 3600000L));
        bridge.triggerNativeBackgroundCloudSyncNow();
        assertNotEquals("revoked-token", awaitSnapshot().getString("refreshedIdToken"));
        // Two hits: the rejected request, then the retry with the refreshed token.
        assertEquals(2, cloud.hits("/api/cloud-sync"));

        // Refresh refused: the journal key is the last credential tried.
        cloud.acceptToken("mcp-key-1");
        RecordingWebView.scripts.clear();
        // Here refresh-unknown is rejected, so after the failed refresh the activeMcpKey is sent
        // instead.
        signIn(auth("revoked-token", System.currentTimeMillis() + 3600000L).put("refreshToken", "refresh-unknown").put("activeMcpKey", "mcp-key-1"));
        prefs().edit().remove("last_bg_sync_ms").commit();
        bridge.triggerNativeBackgroundCloudSyncNow();
        assertFalse(awaitSnapshot().has("refreshedIdToken"));
        // Two more hits, 4 in all: the revoked token once more, then the key.
        assertEquals(4, cloud.hits("/api/cloud-sync"));
    }

    @Test
    public void aSecondSyncWithinTheIntervalIsThrottled() throws Exception {
        signedInWithSnapshot();
        bridge.triggerNativeBackgroundCloudSyncNow();
        awaitSnapshot();
        // The stored last sync time is only moments old, so this call is skipped and the count
        // stays at 1.
        bridge.triggerNativeBackgroundCloudSyncNow();
        drainSync();
        assertEquals(1, cloud.hits("/api/cloud-sync"));
    }
}
