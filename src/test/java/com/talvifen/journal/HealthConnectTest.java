/*
 * Checks how the activity reads from and writes to Health Connect through the page bridge, with
 * HealthConnectStore holding records along with the package each came from. Tests put records in,
 * grant read permissions on the shadow application where needed, call a bridge method, and await
 * the page callback that gets its result, such as __onNativeHealthMetrics or
 * __onNativeHealthWorkoutSynced. Reads are checked through computed values such as latest weight,
 * summed sleep and averaged heart rate. Writes are checked through the sessions left in the store:
 * their client record ids, origins, times and segments. Every test starts its own activity and
 * bridge.
 */
package com.talvifen.journal;

import static com.talvifen.journal.TestApp.awaitJs;
import static com.talvifen.journal.TestApp.findJs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.BodyFatRecord;
import android.health.connect.datatypes.ExerciseSegment;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;
import android.health.connect.datatypes.HeightRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.RestingHeartRateRecord;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.health.connect.datatypes.WeightRecord;
import android.health.connect.datatypes.units.Energy;
import android.health.connect.datatypes.units.Length;
import android.health.connect.datatypes.units.Mass;
import android.health.connect.datatypes.units.Percentage;

import com.talvifen.journal.internal.JsBridge;
import com.talvifen.journal.stubs.HealthConnectStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HealthConnectTest {
    /**
     * Origin package for records from another app, kept apart from the activity's own package,
     * which marks records the app wrote itself.
     */
    private static final String WATCH = "com.example.watch";
    /**
     * Taken once per test instance, so every ago() offset and workout time in a test shares one
     * reference instant.
     */
    private final Instant now = Instant.now();

    private static Metadata meta() {
        // Empty metadata; the origin package is passed to HealthConnectStore.put instead.
        return new Metadata.Builder().build();
    }

    private Instant ago(Duration duration) {
        return now.minus(duration);
    }

    private static void grantReads(MainActivity activity) {
        List<String> reads = new ArrayList<>();
        // Keeps only the read permissions from the app's list, so write permissions stay ungranted
        // in tests that read metrics.
        for (String perm : MainActivity.HealthConnectApi34Helper.HEALTH_PERMS) if (perm.contains(".READ_")) reads.add(perm);
        shadowOf(activity.getApplication()).grantPermissions(reads.toArray(new String[0]));
    }

    private static void putSleep(Instant start, Instant end, boolean staged, String pkg) {
        SleepSessionRecord.Builder sleep = new SleepSessionRecord.Builder(meta(), start, end);
        // A staged record gets a single stage that spans the whole session.
        if (staged) sleep.setStages(Arrays.asList(new SleepSessionRecord.Stage(start, end, 4)));
        HealthConnectStore.put(sleep.build(), pkg);
    }

    private ExerciseSessionRecord putSession(Instant start, Instant end, int type, String title) {
        // Returns the record as the store holds it, cast back to the session type; every session
        // put here comes from WATCH.
        return (ExerciseSessionRecord) HealthConnectStore.put(
                new ExerciseSessionRecord.Builder(meta(), start, end, type).setTitle(title).build(), WATCH);
    }

    private static JSONObject readMetrics(JsBridge bridge) throws Exception {
        bridge.readHealthMetrics();
        // Waits for the metrics callback and parses the JSON it received.
        return new JSONObject(awaitJs("__onNativeHealthMetrics"));
    }

    private JSONObject syncWorkout(JsBridge bridge, JSONObject workout) throws Exception {
        bridge.syncWorkoutToHealth(workout.toString());
        return new JSONObject(awaitJs("__onNativeHealthWorkoutSynced"));
    }

    private JSONObject workout(Instant start, Instant end) throws Exception {
        // date is the start's calendar day in the system zone, as yyyy-MM-dd; the client record id
        // ck-workout-<date> checked below is built from it.
        return new JSONObject().put("date", start.atZone(ZoneId.systemDefault()).toLocalDate().toString())
                .put("startTimeMs", start.toEpochMilli()).put("endTimeMs", end.toEpochMilli())
                .put("totalSets", 3).put("title", "Push day");
    }

    @Test
    public void healthStatusFollowsGrantedPermissions() throws Exception {
        MainActivity activity = TestApp.start();
        JSONObject before = new JSONObject(TestApp.bridge(activity).getHealthSyncStatus());
        assertTrue(before.getBoolean("available"));
        // Health Connect counts as available before any grant, while granted stays false.
        assertFalse(before.getBoolean("granted"));

        shadowOf(activity.getApplication()).grantPermissions("android.permission.health.READ_WEIGHT");
        JSONObject after = new JSONObject(TestApp.bridge(activity).getHealthSyncStatus());
        assertTrue(after.getBoolean("readWeightGranted"));
        assertFalse(after.getBoolean("readSleepGranted"));
        // One read permission, READ_WEIGHT, is already enough for granted to be true, and each
        // permission also has its own flag.
        assertTrue(after.getBoolean("granted"));

        shadowOf(activity.getApplication()).grantPermissions("android.permission.health.READ_EXERCISE");
        JSONObject readOnly = new JSONObject(TestApp.bridge(activity).getHealthSyncStatus());
        assertTrue(readOnly.getBoolean("readExerciseGranted"));
        // Granting READ_EXERCISE does not grant writing exercise; the read and write flags are
        // separate.
        assertFalse(readOnly.getBoolean("writeExerciseGranted"));
    }

    @Test
    public void permissionRequestAsksForReadsAndItsResultReachesThePage() throws Exception {
        MainActivity activity = TestApp.start();
        TestApp.bridge(activity).requestHealthPermissions(false);
        // The request is posted to the main thread, so the looper is idled before reading the last
        // request.
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        // This call must use request code 102 and ask for 12 permissions, none of which may be a
        // write permission.
        assertEquals(12, request.requestedPermissions.length);
        for (String perm : request.requestedPermissions) assertFalse(perm, perm.contains(".WRITE_"));

        // The grant goes both onto the shadow application and into the results array, so the
        // permission check and the result array agree.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.health.READ_SLEEP");
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Only READ_SLEEP is marked granted; every other entry stays denied.
        results[Arrays.asList(request.requestedPermissions).indexOf("android.permission.health.READ_SLEEP")] = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(102, request.requestedPermissions, results);
        assertTrue(new JSONObject(awaitJs("__onNativeHealthPermissionsResult")).getBoolean("readSleepGranted"));
        // A result with a read granted also starts a metrics read, so the metrics callback
        // follows.
        awaitJs("__onNativeHealthMetrics");
    }

    @Test
    public void metricsReadReportsValuesComputedFromTheStore() throws Exception {
        MainActivity activity = TestApp.start();
        grantReads(activity);
        // Of the two weights, 79460 g from an hour ago is the newest and wins over 80000 g from
        // two days ago.
        HealthConnectStore.put(new WeightRecord.Builder(meta(), ago(Duration.ofDays(2)), Mass.fromGrams(80000)).build(), WATCH);
        HealthConnectStore.put(new WeightRecord.Builder(meta(), ago(Duration.ofHours(1)), Mass.fromGrams(79460)).build(), WATCH);
        HealthConnectStore.put(new BodyFatRecord.Builder(meta(), ago(Duration.ofDays(1)), Percentage.fromValue(18.5)).build(), WATCH);
        // A height of 1.8 m is reported as heightCm 180.0.
        HealthConnectStore.put(new HeightRecord.Builder(meta(), ago(Duration.ofDays(30)), Length.fromMeters(1.8)).build(), WATCH);
        // An unstaged night from 9 h to 1 h ago: 8 h, or 480 minutes.
        putSleep(ago(Duration.ofHours(9)), ago(Duration.ofHours(1)), false, WATCH);
        HealthConnectStore.put(new RestingHeartRateRecord.Builder(meta(), ago(Duration.ofDays(3)), 60).build(), WATCH);
        // Of the two resting rates, the newest, 52 bpm from 2 h ago, is the one reported.
        HealthConnectStore.put(new RestingHeartRateRecord.Builder(meta(), ago(Duration.ofHours(2)), 52).build(), WATCH);
        for (int i = 0; i < 4; i++) {
            // i from 0 to 3 puts 40, 50, 60 and 70 ms at 8, 6, 4 and 2 h ago. The expected 55.0 is
            // their mean (220 / 4), not the newest value.
            HealthConnectStore.put(new HeartRateVariabilityRmssdRecord.Builder(meta(), ago(Duration.ofHours(8 - 2 * i)), 40 + 10 * i).build(), WATCH);
        }
        Instant start = ago(Duration.ofDays(2));
        Instant end = start.plus(Duration.ofHours(1));
        // A one-hour type 45 session from WATCH two days ago; it is the only imported workout.
        putSession(start, end, 45, "Upper body");
        // Samples at 10 and 20 minutes into the session; their mean, (120 + 140) / 2 = 130,
        // becomes the workout's avgHeartRateBpm.
        HealthConnectStore.put(new HeartRateRecord.Builder(meta(), start, end, Arrays.asList(
                new HeartRateRecord.HeartRateSample(120, start.plusSeconds(600)),
                new HeartRateRecord.HeartRateSample(140, start.plusSeconds(1200)))).build(), WATCH);
        // Energy is given in calories, so 300000 cal is the 300 kcal reported as caloriesKcal.
        HealthConnectStore.put(new ActiveCaloriesBurnedRecord.Builder(meta(), start, end, Energy.fromCalories(300000)).build(), WATCH);
        // These total calories from a day ago lie outside the session window, so the workout's
        // figure stays at 300 kcal.
        HealthConnectStore.put(new TotalCaloriesBurnedRecord.Builder(meta(), ago(Duration.ofDays(1)), ago(Duration.ofDays(1)).plusSeconds(3600), Energy.fromCalories(2100000)).build(), WATCH);

        JSONObject metrics = readMetrics(TestApp.bridge(activity));
        // 79.46 kg is expected as 79.5 within 0.001, so weight is rounded to one decimal place.
        assertEquals(79.5, metrics.getDouble("weightKg"), 0.001);
        assertEquals(18.5, metrics.getDouble("bodyFatPct"), 0.001);
        assertEquals(180.0, metrics.getDouble("heightCm"), 0.001);
        assertEquals(480, metrics.getLong("sleepDurationMinutes"));
        assertEquals(52, metrics.getLong("restingHeartRateBpm"));
        assertEquals(55.0, metrics.getDouble("hrvRmssdMs"), 0.001);
        JSONObject imported = metrics.getJSONArray("importedWorkouts").getJSONObject(0);
        assertEquals(1, metrics.getInt("importedWorkoutsCount"));
        assertEquals(WATCH, imported.getString("sourceApp"));
        // Session type 45 is exported under its constant name.
        assertEquals("EXERCISE_SESSION_TYPE_STRENGTH_TRAINING", imported.getString("exerciseType"));
        assertEquals(130, imported.getLong("avgHeartRateBpm"));
        assertEquals(300, imported.getLong("caloriesKcal"));
        JSONArray history = metrics.getJSONArray("dailyHistory");
        boolean weightDay = false;
        // At least one day in dailyHistory must carry a weight; a day without one may lack the
        // key, which optDouble reads as 0.
        for (int i = 0; i < history.length(); i++) weightDay |= history.getJSONObject(i).optDouble("weightKg", 0) > 0;
        assertTrue(history.toString(), weightDay);
    }

    @Test
    public void metricsReadWithoutPermissionSendsOnlyTheStatus() throws Exception {
        MainActivity activity = TestApp.start();
        HealthConnectStore.put(new WeightRecord.Builder(meta(), ago(Duration.ofHours(1)), Mass.fromGrams(80000)).build(), WATCH);
        TestApp.bridge(activity).readHealthMetrics();
        // Without any read permission only the status callback arrives, with granted false.
        assertFalse(new JSONObject(awaitJs("__onNativeHealthStatusRefreshed")).getBoolean("granted"));
        // The pause and looper idle give any background read time to post, and the metrics
        // callback must still be absent.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertNull(findJs("__onNativeHealthMetrics"));
    }

    @Test
    public void readOnlyWorkoutSyncDeletesOwnSessionAndInsertsNothing() throws Exception {
        MainActivity activity = TestApp.start();
        Instant start = ago(Duration.ofHours(2));
        JSONObject workout = workout(start, start.plusSeconds(3000));
        // This client record id, together with the app's own package, makes the session look like
        // one the app exported earlier for the same date.
        Metadata own = new Metadata.Builder().setClientRecordId("ck-workout-" + workout.getString("date")).build();
        HealthConnectStore.put(new ExerciseSessionRecord.Builder(own, start, start.plusSeconds(3000), 45).build(), activity.getPackageName());

        JSONObject event = syncWorkout(TestApp.bridge(activity), workout);
        // Without allowLegacyWrite the sync is a read-only import: nothing is inserted, and the
        // earlier session of the app's own is deleted.
        assertTrue(event.getBoolean("readOnlyImport"));
        assertEquals(0, event.getInt("recordsInserted"));
        // Runs work posted after the event before the store is read.
        ShadowLooper.idleMainLooper();
        assertTrue(HealthConnectStore.all(ExerciseSessionRecord.class).isEmpty());
    }

    @Test
    public void legacyWriteInsertsTheSessionWithItsSegments() throws Exception {
        MainActivity activity = TestApp.start();
        Instant start = ago(Duration.ofHours(2));
        // allowLegacyWrite turns writing on; each segment entry here has only a name and reps,
        // with no times.
        JSONObject workout = workout(start, start.plusSeconds(3000)).put("allowLegacyWrite", true)
                .put("segments", new JSONArray().put(new JSONObject().put("exerciseName", "Bench Press").put("reps", 8))
                        .put(new JSONObject().put("exerciseName", "Back Squat").put("reps", 5)));

        JSONObject event = syncWorkout(TestApp.bridge(activity), workout);
        assertEquals(1, event.getInt("recordsInserted"));
        // There is no WATCH session that day, so nothing is deduplicated.
        assertFalse(event.getBoolean("deduplicatedWithWatch"));
        ExerciseSessionRecord stored = HealthConnectStore.all(ExerciseSessionRecord.class).get(0);
        assertEquals("ck-workout-" + workout.getString("date"), stored.getMetadata().getClientRecordId());
        // Written records carry the activity's package as their origin.
        assertEquals(activity.getPackageName(), stored.getMetadata().getDataOrigin().getPackageName());
        assertEquals(2, stored.getSegments().size());
    }

    @Test
    public void watchSessionThatDayDecidesTheExportUnlessDeduplicationIsOff() throws Exception {
        MainActivity activity = TestApp.start();
        Instant start = ago(Duration.ofHours(3));
        // A watch session from 5 minutes before to 55 minutes after the workout's start, on the
        // same day.
        putSession(start.minusSeconds(300), start.plusSeconds(3300), 45, "Watch strength");
        JSONObject workout = workout(start, start.plusSeconds(3000)).put("allowLegacyWrite", true);

        JSONObject event = syncWorkout(TestApp.bridge(activity), workout);
        // The watch session decides the export: nothing new is written, and the event names the
        // watch package.
        assertTrue(event.getBoolean("deduplicatedWithWatch"));
        assertEquals(WATCH, event.getString("watchPackage"));
        assertEquals(1, HealthConnectStore.all(ExerciseSessionRecord.class).size());

        // Clearing the scripts lets the next await find the second sync's callback.
        RecordingWebView.scripts.clear();
        TestApp.bridge(activity).setDeduplicateWatchWorkouts(false);
        event = syncWorkout(TestApp.bridge(activity), workout);
        assertFalse(event.getBoolean("deduplicatedWithWatch"));
        List<ExerciseSessionRecord> sessions = HealthConnectStore.all(ExerciseSessionRecord.class);
        // With deduplication off, both the watch session and the app's export are now in the
        // store.
        assertEquals(2, sessions.size());
        for (ExerciseSessionRecord session : sessions) {
            // Skips the watch's own session so only the app's export is checked.
            if (!session.getMetadata().getDataOrigin().getPackageName().equals(activity.getPackageName())) continue;
            // The export takes the watch session's times.
            assertEquals(start.minusSeconds(300).toEpochMilli(), session.getStartTime().toEpochMilli());
            assertEquals(start.plusSeconds(3300).toEpochMilli(), session.getEndTime().toEpochMilli());
        }
    }

    @Test
    public void bodyWeightIsNotWrittenInReadOnlyImport() {
        MainActivity activity = TestApp.start();
        TestApp.bridge(activity).syncBodyWeightToHealth(80.0, 18.0, now.toEpochMilli());
        ShadowLooper.idleMainLooper();
        // Read-only import is in force without any setting, so the weight call leaves the store
        // without weight records.
        assertTrue(HealthConnectStore.all(WeightRecord.class).isEmpty());
    }

    // Rules the jobs rest on.

    @Test
    public void sleepDuplicatesCountOnceStagedWinsAndASplitNightAddsUp() throws Exception {
        MainActivity activity = TestApp.start();
        grantReads(activity);
        // A staged WATCH night from 10 h to 6 h ago: 240 minutes.
        putSleep(ago(Duration.ofHours(10)), ago(Duration.ofHours(6)), true, WATCH);
        // An unstaged record from another app covering the same night, 10 h to 5 h ago. It
        // overlaps the staged one, which wins, so its 300 minutes are not counted.
        putSleep(ago(Duration.ofHours(10)), ago(Duration.ofHours(5)), false, "com.example.phone");
        // A second staged part from 4.5 h to 0.5 h ago adds another 240 minutes to the split
        // night: 240 + 240 = 480.
        putSleep(ago(Duration.ofHours(5)).plusSeconds(1800), ago(Duration.ofHours(1)).plusSeconds(1800), true, WATCH);
        assertEquals(480, readMetrics(TestApp.bridge(activity)).getLong("sleepDurationMinutes"));
    }

    @Test
    public void segmentsOutsideTheWorkoutOrOverlappingAreMovedInsideInOrder() throws Exception {
        MainActivity activity = TestApp.start();
        Instant start = ago(Duration.ofHours(2));
        // s is the workout start in epoch ms; the workout lasts 600 s, ending at s + 600000.
        long s = start.toEpochMilli();
        // The first segment starts 5 minutes before the workout; the second starts at s + 60000,
        // inside the first.
        JSONObject workout = workout(start, start.plusSeconds(600)).put("allowLegacyWrite", true)
                .put("segments", new JSONArray()
                        .put(new JSONObject().put("exerciseName", "Bench Press").put("startTimeMs", s - 300000).put("endTimeMs", s + 120000))
                        .put(new JSONObject().put("exerciseName", "Bench Press").put("startTimeMs", s + 60000).put("endTimeMs", s + 240000)));
        syncWorkout(TestApp.bridge(activity), workout);
        List<ExerciseSegment> segments = HealthConnectStore.all(ExerciseSessionRecord.class).get(0).getSegments();
        // The first segment's start is clipped to s, and its end at s + 120000 is kept.
        assertEquals(s, segments.get(0).getStartTime().toEpochMilli());
        assertEquals(s + 120000, segments.get(0).getEndTime().toEpochMilli());
        // The overlapping second segment is moved to start where the first ends, s + 120000, and
        // keeps its end at s + 240000, so the segments stay in order.
        assertEquals(s + 120000, segments.get(1).getStartTime().toEpochMilli());
        assertEquals(s + 240000, segments.get(1).getEndTime().toEpochMilli());
    }

    @Test
    public void exerciseNamesAndSessionTypesMapByTheirFirstMatchingRule() throws Exception {
        MainActivity activity = TestApp.start();
        Instant start = ago(Duration.ofHours(2));
        JSONArray names = new JSONArray();
        // Names without times; Lateral Raise and Lat Pulldown both begin with Lat yet must map to
        // different types.
        for (String name : new String[]{"Bulgarian Split Squat", "Leg Curl", "Lateral Raise", "Lat Pulldown"}) {
            names.put(new JSONObject().put("exerciseName", name));
        }
        syncWorkout(TestApp.bridge(activity), workout(start, start.plusSeconds(3000)).put("allowLegacyWrite", true).put("segments", names));
        List<Integer> types = new ArrayList<>();
        for (ExerciseSegment segment : HealthConnectStore.all(ExerciseSessionRecord.class).get(0).getSegments()) {
            types.add(segment.getSegmentType());
        }
        // One type per segment, in the order the names were sent.
        assertEquals(Arrays.asList(47, 43, 41, 42), types);

        // Session types: a listed type counts from any app, an unlisted one never, and type 58 by its title.
        HealthConnectStore.install();
        // Reads must be granted again here, because without them readHealthMetrics sends only the
        // status.
        grantReads(activity);
        putSession(ago(Duration.ofDays(3)), ago(Duration.ofDays(3)).plusSeconds(3600), 58, "Gym session");
        putSession(ago(Duration.ofDays(4)), ago(Duration.ofDays(4)).plusSeconds(3600), 56, "Morning run");
        putSession(ago(Duration.ofDays(5)), ago(Duration.ofDays(5)).plusSeconds(3600), 61, "Rowing");
        JSONArray imported = readMetrics(TestApp.bridge(activity)).getJSONArray("importedWorkouts");
        // Two of the three sessions are imported, the 3-day-old Gym session listed before the
        // 5-day-old rowing session, so the newer one comes first.
        assertEquals(2, imported.length());
        assertEquals("EXERCISE_SESSION_TYPE_OTHER_WORKOUT", imported.getJSONObject(0).getString("exerciseType"));
        assertEquals("EXERCISE_SESSION_TYPE_ROWING_MACHINE", imported.getJSONObject(1).getString("exerciseType"));
    }
}
