package com.talvifen.journal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.RecordIdFilter;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.BodyFatRecord;
import android.health.connect.datatypes.ExerciseSegment;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;
import android.health.connect.datatypes.HeightRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.RestingHeartRateRecord;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.health.connect.datatypes.WeightRecord;
import android.health.connect.datatypes.units.Mass;
import android.health.connect.datatypes.units.Percentage;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.talvifen.journal.internal.TimeSpans;
import com.talvifen.journal.internal.TimeMargins;
import com.talvifen.journal.internal.RestingHeartRateReader;
import com.talvifen.journal.internal.HrvReader;
import com.talvifen.journal.internal.ActiveCaloriesReader;
import com.talvifen.journal.internal.ExerciseSessionReader;
import com.talvifen.journal.internal.HeightReadCallback;
import com.talvifen.journal.internal.HeartRateSampleCollector;
import com.talvifen.journal.internal.ExternalCaloriesCollector;
import com.talvifen.journal.internal.WorkoutDeleteCallback;
import com.talvifen.journal.internal.WatchWorkoutScanCallback;
import com.talvifen.journal.internal.WorkoutExportCallback;
import com.talvifen.journal.internal.IgnoreResultCallback;
import com.talvifen.journal.internal.RecordsPageCallback;
import com.talvifen.journal.internal.HealthMetricsReader;
import com.talvifen.journal.internal.WeightReadCallback;
import com.talvifen.journal.internal.BodyFatReadCallback;
import com.talvifen.journal.internal.SleepRecordMapper;
import com.talvifen.journal.internal.SleepRecordSink;
import com.talvifen.journal.internal.BackgroundTask;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connects the app's workouts and body data with Health Connect on API 34 and later. Most methods
 * return quietly when the platform or the manager is missing.
 */
public class HealthConnectApi34Helper {
    /**
     * sAllowLegacyWrite and sReadOnlyImport are checked together; read-only mode applies only
     * while writing is not allowed.
     */
    public static volatile boolean sAllowLegacyWrite = false;
    public static volatile boolean sReadOnlyImport = true;
    public static volatile boolean sDeduplicateWatchWorkouts = true;
    public static volatile long sLastExternalActiveCaloriesKcal = 0L;

    private static final String HEALTH_PREFS_NAME = "ck_health_sync_prefs";
    private static final String PREF_WATCH_WORKOUT_DATES = "watch_workout_dates_csv";
    /**
     * Throttle stamp for readHealthMetricsFromHealthConnect. A value of 0 lets the next call
     * through at once.
     */
    public static volatile long sLastReadMetricsMs = 0L;
    public static volatile long sLastHealthMetricsReadMs = 0L;
    public static final AtomicBoolean sIsReadingMetrics = new AtomicBoolean(false);

    /**
     * Requested by requestHealthPermissions. In read-only mode the WRITE_ entries are left out.
     */
    public static final String[] HEALTH_PERMS = new String[]{
            "android.permission.health.WRITE_EXERCISE",
            "android.permission.health.READ_EXERCISE",
            "android.permission.health.READ_ACTIVE_CALORIES_BURNED",
            "android.permission.health.READ_TOTAL_CALORIES_BURNED",
            "android.permission.health.WRITE_WEIGHT",
            "android.permission.health.READ_WEIGHT",
            "android.permission.health.READ_HEIGHT",
            "android.permission.health.WRITE_BODY_FAT",
            "android.permission.health.READ_BODY_FAT",
            "android.permission.health.READ_SLEEP",
            "android.permission.health.READ_HEART_RATE",
            "android.permission.health.READ_RESTING_HEART_RATE",
            "android.permission.health.READ_HEART_RATE_VARIABILITY",
            "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND",
            "android.permission.health.READ_HEALTH_DATA_HISTORY"
        };

    /**
     * Reads up to pageSize × maxPages records, starting from the newest page.
     */
    private static void readAllRecordsPaginated(HealthConnectManager hcm, Class recordClass, TimeInstantRangeFilter filter, int pageSize, int maxPages, Executor mainExecutor, SleepRecordSink mapper, Runnable onComplete) {
        readRecordsPageRecursive(hcm, recordClass, filter, pageSize, maxPages, 0, -1L, mainExecutor, mapper, onComplete);
    }

    public static void readRecordsPageRecursive(HealthConnectManager hcm, Class recordClass, TimeInstantRangeFilter filter, int pageSize, int maxPages, int currentPage, long pageToken, Executor mainExecutor, SleepRecordSink mapper, Runnable onComplete) {
        try {
            ReadRecordsRequestUsingFilters.Builder builder = new ReadRecordsRequestUsingFilters.Builder(recordClass)
                .setTimeRangeFilter(filter)
                .setPageSize(pageSize);

            // -1 marks the first page. Sort order is set only on that page; later pages follow the
            // page token returned by the previous page.
            if (pageToken != -1L) {
                builder.setPageToken(pageToken);
            } else {
                builder.setAscending(false);
            }

            hcm.readRecords(builder.build(), mainExecutor, new RecordsPageCallback(hcm, recordClass, filter, currentPage, maxPages, pageSize, pageToken, mainExecutor, mapper, onComplete));
        } catch (Throwable ignored) {
            onComplete.run();
        }
    }

    /**
     * Removes the app's own session for a day and, when dedupId is given, one more session by its
     * Health Connect id. Nothing happens below API 34, with a null activity or manager, or with an
     * empty day key, and errors are ignored.
     */
    public static void deleteTalviFenWorkoutForDate(Activity activity, HealthConnectManager hcm, String dateKey, String dedupId) {
        if (Build.VERSION.SDK_INT < 34 || activity == null || hcm == null) return;
        if (dateKey == null || dateKey.isEmpty()) return;
        try {
            // Match the app's own session for this day, plus an explicit record id when given
            java.util.List<RecordIdFilter> idFilters = new java.util.ArrayList<>();
            // This client record id must match the one written in insertWorkoutSessionDirectly, or
            // the day's own session is not found and stays in Health Connect.
            idFilters.add(RecordIdFilter.fromClientRecordId(ExerciseSessionRecord.class, "ck-workout-" + dateKey));
            if (dedupId != null && !dedupId.isEmpty()) {
                idFilters.add(RecordIdFilter.fromId(ExerciseSessionRecord.class, dedupId));
            }
            hcm.deleteRecords(idFilters, activity.getMainExecutor(), new WorkoutDeleteCallback(dateKey));
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the status by hand as JSON text. API levels below 34, a null activity and any
     * exception all produce the same legacy payload with everything false.
     */
    public static String getHealthSyncStatusJson(Activity activity) {
        if (Build.VERSION.SDK_INT < 34 || activity == null) {
            return "{\"supported\":false,\"available\":false,\"platform\":\"android_legacy\",\"allCoreGranted\":false,\"permissionsGranted\":false,\"granted\":false}";
        }
        try {
            HealthConnectManager hcm = activity.getSystemService(HealthConnectManager.class);
            boolean available = (hcm != null);

            boolean wExerciseGranted = activity.checkSelfPermission("android.permission.health.WRITE_EXERCISE") == PackageManager.PERMISSION_GRANTED;
            boolean rExerciseGranted = activity.checkSelfPermission("android.permission.health.READ_EXERCISE") == PackageManager.PERMISSION_GRANTED;
            boolean rActiveCaloriesGranted = activity.checkSelfPermission("android.permission.health.READ_ACTIVE_CALORIES_BURNED") == PackageManager.PERMISSION_GRANTED;
            boolean rTotalCaloriesGranted = activity.checkSelfPermission("android.permission.health.READ_TOTAL_CALORIES_BURNED") == PackageManager.PERMISSION_GRANTED;
            
            // In read-only import mode, workout readiness does not require the write permission.
            boolean workoutsGranted = (sReadOnlyImport && !sAllowLegacyWrite) ? (rExerciseGranted && rActiveCaloriesGranted) : (wExerciseGranted && rExerciseGranted && rActiveCaloriesGranted);

            boolean permissionsGranted = workoutsGranted || wExerciseGranted || rExerciseGranted || rActiveCaloriesGranted;
            
            boolean rWeight = activity.checkSelfPermission("android.permission.health.READ_WEIGHT") == PackageManager.PERMISSION_GRANTED;
            boolean wWeight = activity.checkSelfPermission("android.permission.health.WRITE_WEIGHT") == PackageManager.PERMISSION_GRANTED;
            boolean rHeight = activity.checkSelfPermission("android.permission.health.READ_HEIGHT") == PackageManager.PERMISSION_GRANTED;
            boolean rBodyFat = activity.checkSelfPermission("android.permission.health.READ_BODY_FAT") == PackageManager.PERMISSION_GRANTED;
            boolean rSleep = activity.checkSelfPermission("android.permission.health.READ_SLEEP") == PackageManager.PERMISSION_GRANTED;
            boolean rHeartRate = activity.checkSelfPermission("android.permission.health.READ_HEART_RATE") == PackageManager.PERMISSION_GRANTED;
            boolean rRestingHeartRate = activity.checkSelfPermission("android.permission.health.READ_RESTING_HEART_RATE") == PackageManager.PERMISSION_GRANTED;
            boolean rHrv = activity.checkSelfPermission("android.permission.health.READ_HEART_RATE_VARIABILITY") == PackageManager.PERMISSION_GRANTED;

            // Heart access counts as granted only with all three heart permissions, while any one
            // of them counts toward the overall granted flag.
            boolean heartGranted = rHeartRate && rRestingHeartRate && rHrv;
            boolean heartAny = rHeartRate || rRestingHeartRate || rHrv;

            // In read-only mode, weight needs only the read permission.
            boolean weightGranted = (sReadOnlyImport && !sAllowLegacyWrite) ? (rWeight) : (wWeight && rWeight);

            // allCoreGranted needs every area. The granted and permissionsGranted keys below need
            // only one permission of any kind.
            boolean allCoreGranted = workoutsGranted && rTotalCaloriesGranted && weightGranted && rHeight && rBodyFat && rSleep && heartGranted;
            boolean anyGranted = permissionsGranted || rTotalCaloriesGranted || rWeight || wWeight || rHeight || rBodyFat || rSleep || heartAny;
            return "{"
                + "\"supported\":" + (available ? "true" : "false") + ","
                + "\"available\":" + (available ? "true" : "false") + ","
                + "\"platform\":\"android_health_connect\","
                + "\"workoutsGranted\":" + (workoutsGranted ? "true" : "false") + ","
            + "\"writeExerciseGranted\":" + (permissionsGranted ? "true" : "false") + ","
            + "\"readExerciseGranted\":" + (rExerciseGranted ? "true" : "false") + ","
            + "\"readActiveCaloriesGranted\":" + (rActiveCaloriesGranted ? "true" : "false") + ","
            + "\"readTotalCaloriesGranted\":" + (rTotalCaloriesGranted ? "true" : "false") + ","
                + "\"readWeightGranted\":" + (rWeight ? "true" : "false") + ","
            + "\"writeWeightGranted\":" + (wWeight ? "true" : "false") + ","
                + "\"readHeightGranted\":" + (rHeight ? "true" : "false") + ","
                + "\"readBodyFatGranted\":" + (rBodyFat ? "true" : "false") + ","
                + "\"readSleepGranted\":" + (rSleep ? "true" : "false") + ","
                + "\"readHeartRateGranted\":" + (heartGranted ? "true" : "false") + ","
            + "\"readRestingHeartRateGranted\":" + (rRestingHeartRate ? "true" : "false") + ","
            + "\"readHrvGranted\":" + (rHrv ? "true" : "false") + ","
            + "\"allCoreGranted\":" + (allCoreGranted ? "true" : "false") + ","
            + "\"permissionsGranted\":" + (anyGranted ? "true" : "false") + ","
                + "\"granted\":" + (anyGranted ? "true" : "false")
                + "}";
        } catch (Throwable ignored) {
            return "{\"supported\":false,\"available\":false,\"platform\":\"android_legacy\",\"allCoreGranted\":false,\"permissionsGranted\":false,\"granted\":false}";
        }
    }

    /**
     * Writes one strength session for the day, with at most one segment per JSON entry. On any
     * error it is logged and nothing is inserted.
     */
    public static void insertWorkoutSessionDirectly(Activity activity, HealthConnectManager hcm, JSONObject workout, String dateKey, String title, String notes, long startTs, long endTs, int totalSets) {
        try {
            long nowMs = System.currentTimeMillis();
            Instant startInstant = Instant.ofEpochMilli(startTs);
            Instant endInstant = Instant.ofEpochMilli(endTs);

            // The client record id is fixed per day key and the version is the current time.
            // Exporting the same day again therefore replaces the earlier session instead of
            // adding a second one.
            Metadata workoutMetadata = new Metadata.Builder()
                    .setClientRecordId("ck-workout-" + dateKey)
                    .setClientRecordVersion(nowMs)
                    .setRecordingMethod(Metadata.RECORDING_METHOD_ACTIVELY_RECORDED)
                    .build();

            // Build exercise segments.
            java.util.List<ExerciseSegment> segments = new java.util.ArrayList<>();
            JSONArray jSegments = workout.optJSONArray("segments");
            if (jSegments != null && jSegments.length() > 0) {
                long totalDuration = endTs - startTs;
                // Give each set a small active window inside the workout instead of chaining
                // every set back-to-back in the same minute.
                long assumedSetMs = Math.max(2000L, totalDuration / Math.max(1, jSegments.length()));
                long segmentCursorMs = startTs;
                for (int i = 0; i < jSegments.length(); i++) {
                    JSONObject seg = jSegments.optJSONObject(i);
                    if (seg == null) continue;

                    long segStart;
                    long segEnd;
                    // This is used when the segment has no usable start. Set i is placed i windows
                    // after the workout start, so in the 5-segment example set 2 starts at startTs
                    // + 240,000 ms.
                    long fallbackStart = startTs + (assumedSetMs * i);

                    // Prefer startTimeMs/endTimeMs, then fall back to startEpochMs/endEpochMs.
                    if (seg.has("startTimeMs")) {
                        segStart = seg.optLong("startTimeMs", fallbackStart);
                    } else {
                        segStart = seg.optLong("startEpochMs", fallbackStart);
                    }
                    // A start outside the workout is replaced by the fallback.
                    if (segStart < startTs || segStart >= endTs) {
                        segStart = fallbackStart;
                    }
                    // Starting no earlier than the previous segment's end keeps segments from
                    // overlapping. Once less than 1,000 ms of the workout remains, all remaining
                    // segments are dropped.
                    segStart = Math.max(startTs, Math.max(segmentCursorMs, segStart));
                    if (segStart >= endTs - 1000L) break;

                    long fallbackEnd = Math.min(endTs, segStart + Math.max(1000L, assumedSetMs - 500L));
                    if (seg.has("endTimeMs")) {
                        segEnd = seg.optLong("endTimeMs", fallbackEnd);
                    } else {
                        segEnd = seg.optLong("endEpochMs", fallbackEnd);
                    }
                    // An end that is not after the start, or that lies past the workout end, is
                    // replaced by the fallback.
                    if (segEnd <= segStart || segEnd > endTs) {
                        segEnd = fallbackEnd;
                    }

                    // Keep all segment timestamps inside the workout and for Health Connect ≥1000ms long.
                    int compactRemaining = Math.max(0, jSegments.length() - 1 - i);
                    // compactRemaining reserves 1,000 ms for every later segment. In the 5-segment
                    // example the first segment may end no later than endTs - 4,000 ms, so it ends
                    // at startTs + 119,500 ms and the next one starts at startTs + 120,000 ms.
                    segEnd = Math.min(endTs - (compactRemaining * 1000L), Math.max(segStart + 1000L, segEnd));
                    // A segment squeezed to no length by the reservation is skipped, and the
                    // cursor does not move.
                    if (segEnd <= segStart || segEnd > endTs) continue;
                    segmentCursorMs = segEnd;

                    // Negative rep counts are stored as 0.
                    int repsCount = Math.max(0, seg.optInt("reps", 0));
                    String exName = seg.optString("exerciseName", "");
                    int segType = mapExerciseSegmentType(exName);
                    ExerciseSegment.Builder segBuilder = new ExerciseSegment.Builder(
                            Instant.ofEpochMilli(segStart),
                            Instant.ofEpochMilli(segEnd),
                            segType
                    ).setRepetitionsCount(repsCount);

                    // Try setting weight via reflection (not always available on all API versions)
                    double weightKg = seg.optDouble("weightKg", 0.0);
                    if (weightKg > 0) {
                        try {
                            java.lang.reflect.Method setWeight = segBuilder.getClass().getMethod("setWeight", Mass.class);
                            // Kilograms become grams, so 82.5 kg is passed as 82,500 g.
                            setWeight.invoke(segBuilder, Mass.fromGrams(weightKg * 1000.0));
                        } catch (Throwable ignored) {}
                    }

                    // Try setting setIndex via reflection
                    try {
                        java.lang.reflect.Method setIdx = segBuilder.getClass().getMethod("setSetIndex", int.class);
                        // i also counts skipped null entries, so the set index can have gaps.
                        setIdx.invoke(segBuilder, i);
                    } catch (Throwable ignored) {}

                    segments.add(segBuilder.build());
                }
            }

            // Session type 45: strength training
            ExerciseSessionRecord.Builder sessionBuilder = new ExerciseSessionRecord.Builder(
                    workoutMetadata,
                    startInstant,
                    endInstant,
                    45
            ).setTitle(title);

            if (notes != null && !notes.isEmpty()) {
                sessionBuilder.setNotes(notes);
            }

            // Fall back to a session without segments if the segments fail validation.
            ExerciseSessionRecord sessionRecord;
            if (!segments.isEmpty()) {
                try {
                    sessionBuilder.setSegments(segments);
                    sessionRecord = sessionBuilder.build();
                } catch (Throwable segErr) {
                    Log.w("CKHealth", "Segment validation fallback for " + dateKey + ": " + segErr.getMessage());
                    ExerciseSessionRecord.Builder fallbackBuilder = new ExerciseSessionRecord.Builder(
                            workoutMetadata, startInstant, endInstant,
                            45
                    ).setTitle(title);
                    if (notes != null && !notes.isEmpty()) {
                        fallbackBuilder.setNotes(notes);
                    }
                    sessionRecord = fallbackBuilder.build();
                }
            } else {
                sessionRecord = sessionBuilder.build();
            }

            java.util.List<Record> records = new java.util.ArrayList<>();
            records.add(sessionRecord);

            hcm.insertRecords(records, activity.getMainExecutor(), new WorkoutExportCallback(dateKey, totalSets, startInstant, endInstant, title, notes, records, activity));
        } catch (Throwable t) {
            Log.e("CKHealth", "Exception in insertWorkoutSessionDirectly", t);
        }
    }

    /**
     * Shares the class lock with recordKnownWatchWorkoutDates. Only whole entries match, after
     * trimming, and a missing or empty list means no known dates.
     */
    public static synchronized boolean isKnownWatchWorkoutDate(Context context, String dateKey) {
        if (context == null || dateKey == null || dateKey.isEmpty()) return false;
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(HEALTH_PREFS_NAME, Context.MODE_PRIVATE);
            String csv = prefs.getString(PREF_WATCH_WORKOUT_DATES, "");
            if (csv == null || csv.isEmpty()) return false;
            for (String item : csv.split(",")) {
                if (dateKey.equals(item != null ? item.trim() : "")) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Decides whether a Health Connect session counts as a gym-style workout. The listed types
     * must stay the same set as the cases in mapExerciseSessionTypeName.
     */
    public static boolean isStrengthOrWatchWorkoutType(int sessionType, CharSequence packageName) {
        // Session types counted as gym-style workouts (names in mapExerciseSessionTypeName)
        if (sessionType == 45 ||
            sessionType == 55 ||
            sessionType == 8 ||
            sessionType == 20 ||
            sessionType == 6 ||
            sessionType == 11 ||
            sessionType == 18 ||
            sessionType == 27 ||
            sessionType == 57 ||
            sessionType == 46 ||
            sessionType == 61 ||
            sessionType == 60 ||
            sessionType == 44 ||
            sessionType == 59 ||
            sessionType == 5 ||
            sessionType == 34) {
            return true;
        }
        // The listed types count whatever app wrote them. Any other positive type except 58 is
        // rejected. Type 58 and zero or negative types are judged by the writing package's name;
        // for example, type 0 from a package containing "gym" counts.
        if (sessionType != 58 && sessionType > 0) {
            return false;
        }
        String lower = packageName != null ? packageName.toString().toLowerCase() : "";
        return lower.contains("strength") ||
            lower.contains("weight") ||
            lower.contains("lift") ||
            lower.contains("gym") ||
            lower.contains("workout") ||
            lower.contains("fitness") ||
            lower.contains("crossfit") ||
            lower.contains("hiit");
    }

    /**
     * Tries each settings screen in turn and stops at the first one that starts. startActivity
     * throws when no activity handles an action, which moves on to the next attempt. The app
     * details page is the last resort.
     */
    private static void launchHealthConnectSettings(Activity activity) {
        if (activity == null) return;
        try {
            Intent i = new Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS");
            i.putExtra(Intent.EXTRA_PACKAGE_NAME, activity.getPackageName());
            activity.startActivity(i);
            return;
        } catch (Throwable ignored) {}

        try {
            Intent i = new Intent("androidx.health.ACTION_MANAGE_HEALTH_PERMISSIONS");
            i.putExtra(Intent.EXTRA_PACKAGE_NAME, activity.getPackageName());
            activity.startActivity(i);
            return;
        } catch (Throwable ignored) {}

        try {
            activity.startActivity(new Intent("android.health.connect.action.HEALTH_HOME_SETTINGS"));
            return;
        } catch (Throwable ignored) {}

        try {
            Intent fallback = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)
            );
            activity.startActivity(fallback);
        } catch (Throwable ignored) {}
    }

    /**
     * Checks run top to bottom and the first match wins, so specific names must stay above generic
     * ones. "leg curl" must come before "curl", and lunge and split squat must come before "squat"
     * so that "bulgarian split squat" takes the lunge value.
     */
    public static int mapExerciseSegmentType(String exerciseName) {
        String name = exerciseName != null ? exerciseName.toLowerCase() : "";
        // Legs
        if (name.contains("leg curl") || name.contains("hamstring curl")) return 43;
        if (name.contains("leg extension") || name.contains("quad extension")) return 44;
        if (name.contains("lunge") || name.contains("split squat") || name.contains("bulgarian")) return 47;
        // "hack" groups hack squats with squats and leg press.
        if (name.contains("squat") || name.contains("leg press") || name.contains("hack")) return 55;
        // Chest
        if (name.contains("bench") || name.contains("chest press") || name.contains("push-up") || name.contains("pushup")) return 29;
        // Back and shoulders
        if (name.contains("deadlift") || name.contains("rdl") || name.contains("romanian")) return 32;
        if (name.contains("shoulder press") || name.contains("overhead press") || name.contains("ohp") || name.contains("military press") || name.contains("arnold press")) return 1;
        if (name.contains("lateral raise") || (name.contains("lateral") && name.contains("raise")) || name.contains("side raise")) return 41;
        // "lat " needs a following space, so "lateral" does not match here. Lateral raises are
        // caught just above anyway.
        if (name.contains("pull-down") || name.contains("pulldown") || name.contains("lat ") || name.contains("pull-up") || name.contains("pullup") || name.contains("chin-up") || name.contains("straight-arm") || name.contains("straight arm")) return 42;
        // Pulldowns and pull-ups are caught above, so only the remaining names containing "row"
        // land here.
        if (name.contains("row")) return 34;
        // Arms
        if (name.contains("tricep") || name.contains("dip") || name.contains("pushdown") || name.contains("skullcrusher")) return 33;
        if (name.contains("curl") || name.contains("bicep")) return 26;
        // Core
        if (name.contains("crunch") || name.contains("abdominal") || name.contains("sit-up") || name.contains("situp") || name.contains("ab ")) return 31;
        if (name.contains("twist") || name.contains("woodchop") || name.contains("rotat")) return 23;
        // Fallback
        return 63;
    }

    /**
     * Returns the Health Connect constant name for each type listed in
     * isStrengthOrWatchWorkoutType. Type 58 and any unlisted type map to the OTHER_WORKOUT name.
     */
    public static String mapExerciseSessionTypeName(int sessionType) {
        switch (sessionType) {
            case 45: return "EXERCISE_SESSION_TYPE_STRENGTH_TRAINING";
            case 55: return "EXERCISE_SESSION_TYPE_WEIGHTLIFTING";
            case 8: return "EXERCISE_SESSION_TYPE_CALISTHENICS";
            case 20: return "EXERCISE_SESSION_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING";
            case 11: return "EXERCISE_SESSION_TYPE_EXERCISE_CLASS";
            case 18: return "EXERCISE_SESSION_TYPE_GYMNASTICS";
            case 6: return "EXERCISE_SESSION_TYPE_BOOT_CAMP";
            case 57: return "EXERCISE_SESSION_TYPE_YOGA";
            case 27: return "EXERCISE_SESSION_TYPE_PILATES";
            case 46: return "EXERCISE_SESSION_TYPE_STRETCHING";
            case 5: return "EXERCISE_SESSION_TYPE_BIKING_STATIONARY";
            case 60: return "EXERCISE_SESSION_TYPE_ELLIPTICAL";
            case 61: return "EXERCISE_SESSION_TYPE_ROWING_MACHINE";
            case 44: return "EXERCISE_SESSION_TYPE_STAIR_CLIMBING";
            case 59: return "EXERCISE_SESSION_TYPE_STAIR_CLIMBING_MACHINE";
            case 34: return "EXERCISE_SESSION_TYPE_RUNNING_TREADMILL";
            default: return "EXERCISE_SESSION_TYPE_OTHER_WORKOUT";
        }
    }


    /**
     * Reads body, sleep, heart and activity data in parallel and hands the results to finisher. It
     * returns at once when throttled, already running, unsupported or without any health
     * permission; in the last case the status is still sent to the page.
     */
    public static void readHealthMetricsFromHealthConnect(Activity activity) {
        if (Build.VERSION.SDK_INT < 34 || activity == null) return;

        long nowMs = System.currentTimeMillis();
        // Calls within 2.5 seconds of the last started read are dropped. Setting
        // sLastReadMetricsMs to 0 forces the next call through.
        if (nowMs - sLastReadMetricsMs < 2500L) return;

        // Concurrency Guard: If we're already reading metrics, don't start another read.
        if (!sIsReadingMetrics.compareAndSet(false, true)) {
            return;
        }

        // The stamp is set only after the guard succeeds, so a call rejected by the guard does not
        // push the throttle window forward.
        sLastReadMetricsMs = nowMs;
        ExecutorService bgExecutor = null;
        try {
            HealthConnectManager hcm = activity.getSystemService(HealthConnectManager.class);
            if (hcm == null) {
                sIsReadingMetrics.set(false);
                return;
            }

            String status = getHealthSyncStatusJson(activity);
            // The status JSON is built by hand without spaces, so this substring test only matches
            // while getHealthSyncStatusJson keeps emitting "granted":true in exactly that form.
            // That key is true when any single health permission is granted.
            if (status == null || !status.contains("\"granted\":true")) {
                sLastReadMetricsMs = 0L; // Allow retry if status turns granted
                sIsReadingMetrics.set(false);
                if (status != null) {
                    MainActivity.dispatchJsEvent("__onNativeHealthStatusRefreshed", status);
                }
                return;
            }

            // A single thread runs all the callbacks below one at a time. The same executor is
            // handed to finisher as taskExecutor.
            bgExecutor = Executors.newSingleThreadExecutor();

            Instant now = Instant.now();
            Instant oneYearAgo = now.minus(TimeSpans.oneYear());
            Instant ninetyDaysAgo = now.minus(TimeSpans.ninetyDays());
            Instant thirtyDaysAgo = now.minus(TimeSpans.thirtyDays());
            Instant fourteenDaysAgo = now.minus(TimeSpans.fourteenDays());
            Instant threeDaysAgo = now.minus(TimeSpans.seventyTwoHours());
            Instant sevenDaysAgo = now.minus(TimeSpans.sevenDays());

            // Start of the local day, used as the anchor for today's calorie totals.
            Instant twentyFourHoursAgo = now.minus(TimeSpans.twentyFourHours());
            Instant todayStart = LocalDate.now(ZoneId.systemDefault())
                    .atStartOfDay(ZoneId.systemDefault())
                    .toInstant();
            if (todayStart.isBefore(twentyFourHoursAgo)) {
                // Result intentionally unused; the daily totals still load in full.
            }

            TimeInstantRangeFilter yearFilter = new TimeInstantRangeFilter.Builder()
                    .setStartTime(oneYearAgo).setEndTime(now).build();
            TimeInstantRangeFilter ninetyDaysFilter = new TimeInstantRangeFilter.Builder()
                    .setStartTime(ninetyDaysAgo).setEndTime(now).build();
            TimeInstantRangeFilter thirtyDaysFilter = new TimeInstantRangeFilter.Builder()
                    .setStartTime(thirtyDaysAgo).setEndTime(now).build();
            TimeInstantRangeFilter fourteenDaysFilter = new TimeInstantRangeFilter.Builder()
                    .setStartTime(fourteenDaysAgo).setEndTime(now).build();
            TimeInstantRangeFilter threeDaysFilter = new TimeInstantRangeFilter.Builder()
                    .setStartTime(threeDaysAgo).setEndTime(now).build();
            TimeInstantRangeFilter sevenDaysFilter = new TimeInstantRangeFilter.Builder()
                    .setStartTime(sevenDaysAgo).setEndTime(now).build();
            TimeInstantRangeFilter ninetyDaysCalorieFilter = new TimeInstantRangeFilter.Builder()
                    .setStartTime(ninetyDaysAgo).setEndTime(now).build();

            sLastHealthMetricsReadMs = System.currentTimeMillis();

            final double[] metrics = new double[]{-1, -1, -1, -1};

            final long[] extraLongs = new long[]{-1, -1, -1};
            final int[] importCounts = {0, 0};
            final String[] sources = {"", "health_connect"};

            // These lists are synchronized because the callbacks on taskExecutor fill the same
            // references that finisher holds.
            final List weightRecords = Collections.synchronizedList(new ArrayList<>());
            final List sleepRecords = Collections.synchronizedList(new ArrayList<>());
            final List restingHeartRateRecords = Collections.synchronizedList(new ArrayList<>());
            final List heartRateRecords = Collections.synchronizedList(new ArrayList<>());
            final List hrvRecords = Collections.synchronizedList(new ArrayList<>());
            final List watchExercises = Collections.synchronizedList(new ArrayList<>());
            final List externalCalories = Collections.synchronizedList(new ArrayList<>());
            final List activeCalories = Collections.synchronizedList(new ArrayList<>());

            // Ten reads start below: weight, body fat, sleep, resting heart rate, HRV, active
            // calories, exercise sessions, height, heart rate and total calories. Each reports to
            // finisher, either directly or through activeCalFinisher, so adding or removing a read
            // means changing this count.
            AtomicInteger pendingTasks = new AtomicInteger(10);
            final ExecutorService taskExecutor = bgExecutor;

            Runnable finisher = new HealthMetricsReader(pendingTasks, sleepRecords, extraLongs, todayStart, restingHeartRateRecords, heartRateRecords, hrvRecords, metrics, externalCalories, sources, watchExercises, importCounts, activeCalories, weightRecords, activity, taskExecutor);

            // 1. Weight
            hcm.readRecords(new ReadRecordsRequestUsingFilters.Builder<>(WeightRecord.class)
                    .setTimeRangeFilter(yearFilter).setAscending(false).setPageSize(30).build(), taskExecutor, new WeightReadCallback(weightRecords, metrics, sources, finisher));

            // 2. Body Fat
            hcm.readRecords(new ReadRecordsRequestUsingFilters.Builder<>(BodyFatRecord.class)
                    .setTimeRangeFilter(yearFilter).setAscending(false).setPageSize(5).build(), taskExecutor, new BodyFatReadCallback(metrics, finisher));

            // 3. Sleep (paginated — up to 2000 records)
            readAllRecordsPaginated(hcm, SleepSessionRecord.class, ninetyDaysFilter, 200, 10, taskExecutor, new SleepRecordMapper(sleepRecords), finisher);

            // 3b. Resting HR (paginated — up to 2000 records)
            readAllRecordsPaginated(hcm, RestingHeartRateRecord.class, ninetyDaysFilter, 200, 10, taskExecutor, new RestingHeartRateReader(restingHeartRateRecords), finisher);

            // 3c. HRV RMSSD (paginated — up to 10000 records)
            readAllRecordsPaginated(hcm, HeartRateVariabilityRmssdRecord.class, ninetyDaysFilter, 500, 20, taskExecutor, new HrvReader(hrvRecords), finisher);

            // 4. Active Calories Burned (90d)
            final double[] activeCalTotal = {0.0};
            final int[] activeCalCount = {0};
            ActiveCaloriesReader activeCalReader = new ActiveCaloriesReader(activity, activeCalories, externalCalories, todayStart, activeCalTotal, activeCalCount);
            // Active calorie pages finish through activeCalFinisher, which wraps finisher, so this
            // read counts as one of the ten.
            Runnable activeCalFinisher = new BackgroundTask(activeCalCount, extraLongs, activeCalTotal, finisher);
            readAllRecordsPaginated(hcm, ActiveCaloriesBurnedRecord.class, ninetyDaysCalorieFilter, 500, 20, taskExecutor, activeCalReader, activeCalFinisher);

            // 5. Exercise Sessions
            hcm.readRecords(new ReadRecordsRequestUsingFilters.Builder<>(ExerciseSessionRecord.class)
                    .setTimeRangeFilter(thirtyDaysFilter).setAscending(false).setPageSize(40).build(), taskExecutor, new ExerciseSessionReader(activity, watchExercises, hcm, importCounts, finisher));

            // 6. Height
            hcm.readRecords(new ReadRecordsRequestUsingFilters.Builder<>(HeightRecord.class)
                    .setTimeRangeFilter(yearFilter).setAscending(false).setPageSize(5).build(), taskExecutor, new HeightReadCallback(metrics, finisher));

            // 7. Heart Rate (7d, paginated)
            readAllRecordsPaginated(hcm, HeartRateRecord.class, sevenDaysFilter, 100, 6, taskExecutor, new HeartRateSampleCollector(heartRateRecords), finisher);

            // 8. Total Calories Burned (90d)
            readAllRecordsPaginated(hcm, TotalCaloriesBurnedRecord.class, ninetyDaysCalorieFilter, 500, 20, taskExecutor, new ExternalCaloriesCollector(activity, activeCalories, externalCalories), finisher);

        } catch (Throwable t) {
            // Clearing the flag lets the next call start a fresh read.
            sIsReadingMetrics.set(false);
            if (bgExecutor != null) {
                try { bgExecutor.shutdown(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Merges the given day keys into the stored comma-separated list. The class lock keeps two
     * concurrent merges from dropping each other's dates. Blank keys are skipped, duplicates
     * collapse and the stored order is not kept.
     */
    public static synchronized void recordKnownWatchWorkoutDates(Context context, Collection<String> dateKeys) {
        if (context == null || dateKeys == null || dateKeys.isEmpty()) return;
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(HEALTH_PREFS_NAME, Context.MODE_PRIVATE);
            String csv = prefs.getString(PREF_WATCH_WORKOUT_DATES, "");
            HashSet<String> dates = new HashSet<>();
            if (csv != null && !csv.isEmpty()) {
                for (String item : csv.split(",")) {
                    String clean = item != null ? item.trim() : "";
                    if (!clean.isEmpty()) dates.add(clean);
                }
            }
            for (String dateKey : dateKeys) {
                String clean = dateKey != null ? dateKey.trim() : "";
                if (!clean.isEmpty()) dates.add(clean);
            }

            StringBuilder sb = new StringBuilder();
            for (String dateKey : dates) {
                if (sb.length() > 0) sb.append(",");
                sb.append(dateKey);
            }
            // apply() writes to disk in the background, but getString sees the new value right
            // away.
            prefs.edit().putString(PREF_WATCH_WORKOUT_DATES, sb.toString()).apply();
        } catch (Throwable ignored) {}
    }

    public static void requestHealthPermissions(Activity activity, boolean openSettings) {
        if (Build.VERSION.SDK_INT >= 34 && activity != null) {
            try {
                ArrayList<String> needed = new ArrayList<>();
                for (String perm : HEALTH_PERMS) {
                    // Skip write permissions in read-only import mode.
                    if (sReadOnlyImport && !sAllowLegacyWrite && perm != null && perm.contains(".WRITE_")) continue;
                    if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                        needed.add(perm);
                    }
                }
                // Reset throttle so the next readHealthMetricsFromHealthConnect fires immediately
                // after the permission result comes back, not 2.5 seconds later.
                sLastReadMetricsMs = 0L;
                
                if (!needed.isEmpty()) {
                    // 102 is the request code that the permission result arrives with.
                    activity.requestPermissions(needed.toArray(new String[0]), 102);
                    if (openSettings) {
                        // When asked, settings open on top of the pending permission request.
                        launchHealthConnectSettings(activity);
                    }
                } else {
                    // All permissions already granted; open settings only if explicitly requested.
                    if (openSettings) {
                        launchHealthConnectSettings(activity);
                    }
                    MainActivity.dispatchJsEvent(
                            "__onNativeHealthPermissionsResult",
                            getHealthSyncStatusJson(activity)
                    );
                    // The read runs now because no permission request was made and the throttle
                    // was reset above.
                    readHealthMetricsFromHealthConnect(activity);
                }
                return;
            } catch (Throwable ignored) {
                // No permission result event is sent on this path.
                if (openSettings) {
                    launchHealthConnectSettings(activity);
                }
                return;
            }
        }

        // Legacy/unsupported devices: still open Health Connect Settings if requested
        if (openSettings && activity != null) {
            launchHealthConnectSettings(activity);
        }
        MainActivity.dispatchJsEvent(
            "__onNativeHealthPermissionsResult",
            "{\"platform\":\"android_legacy\",\"granted\":false}"
        );
    }

    public static void syncBodyWeightToHealthConnect(Activity activity, double kg, double bodyFatPercent, long timestamp) {
        if (Build.VERSION.SDK_INT < 34 || activity == null || kg <= 0) return;
        // Body weight writes are also gated by read-only import mode.
        if (!sAllowLegacyWrite && sReadOnlyImport) return;
        try {
            HealthConnectManager hcm = activity.getSystemService(HealthConnectManager.class);
            if (hcm == null) return;

            // A timestamp of 0 or less records the weight at the current time.
            Instant instant = Instant.ofEpochMilli(timestamp > 0 ? timestamp : System.currentTimeMillis());
            // The day key uses the UTC date, so entries near local midnight can land on the
            // neighbouring day key. A second entry with the same key replaces the first.
            String dateKey = instant.atZone(ZoneOffset.UTC).toLocalDate().toString();
            long nowMs = System.currentTimeMillis();
            java.util.List<Record> records = new java.util.ArrayList<>();

            // Use unique clientRecordId per date so each day's entry is separate and never overwrites earlier days.
            // RECORDING_METHOD_MANUAL_ENTRY marks this as a user-logged value.
            Metadata weightMetadata = new Metadata.Builder()
                    .setClientRecordId("ck-weight-" + dateKey)
                    .setClientRecordVersion(nowMs)
                    .setRecordingMethod(Metadata.RECORDING_METHOD_MANUAL_ENTRY)
                    .build();

            records.add(new WeightRecord.Builder(
                    weightMetadata,
                    instant,
                    Mass.fromGrams(kg * 1000.0)
            ).build());

            // Write body fat only when it lies between 0 and 80 percent.
            if (bodyFatPercent > 0.0 && bodyFatPercent < 80.0) {
                // Body fat outside the range is dropped, but the weight is still written.
                Metadata bodyFatMetadata = new Metadata.Builder()
                        .setClientRecordId("ck-bodyfat-" + dateKey)
                        .setClientRecordVersion(nowMs)
                        .setRecordingMethod(Metadata.RECORDING_METHOD_MANUAL_ENTRY)
                        .build();
                records.add(new BodyFatRecord.Builder(
                        bodyFatMetadata,
                        instant,
                        Percentage.fromValue(bodyFatPercent)
                ).build());
            }
            // The insert result is not reported back.
            hcm.insertRecords(records, activity.getMainExecutor(), new IgnoreResultCallback());
        } catch (Throwable t) {
        }
    }

    public static void syncWorkoutToHealthConnect(Activity activity, String workoutJson) {
        if (Build.VERSION.SDK_INT < 34 || activity == null) return;
        if (workoutJson == null) return;

        try {
            HealthConnectManager hcm = activity.getSystemService(HealthConnectManager.class);
            if (hcm == null) return;

            JSONObject workout = new JSONObject(workoutJson);

            // ── Parse dateKey ──────────────────────────────────────────────
            String dateKey = workout.optString("date", "").trim();
            if (dateKey.isEmpty()) {
                // Fall back to today only if no date given
                dateKey = Instant.now().atZone(ZoneOffset.UTC).toLocalDate().toString();
            }
            // Sanitise: keep only safe chars for clientRecordId
            dateKey = dateKey.replaceAll("[^0-9A-Za-z_-]", "");

            String title = workout.optString("title", "Acme Strength Training");
            String notes = workout.optString("notes", "");
            // The payload's choice is stored and becomes the default for later calls.
            boolean deduplicateWithWatch = workout.optBoolean("deduplicateWatchWorkouts", sDeduplicateWatchWorkouts);
            sDeduplicateWatchWorkouts = deduplicateWithWatch;

            long nowMs = System.currentTimeMillis();

            // ── Honor exact JSON-provided timestamps ───────────────────────
            // Use whichever field name is present.
            long startTs = workout.has("startTimeMs")
                    ? workout.optLong("startTimeMs", nowMs - 1_800_000L)
                    : workout.optLong("startEpochMs", nowMs - 1_800_000L);
            // Missing times default to a 30-minute session (1,800,000 ms) ending now.
            long endTs   = workout.has("endTimeMs")
                    ? workout.optLong("endTimeMs", nowMs)
                    : workout.optLong("endEpochMs", nowMs);
            // Guarantee at least 60 seconds of session duration.
            endTs = Math.max(startTs + 60_000L, endTs);

            // ── Normalize to a valid local workout day ─────────────────────
            ZoneId hzone = ZoneId.systemDefault();
            LocalDate parsedDateKey = null;
            try {
                // Only a key shaped yyyy-MM-dd is parsed. Other keys leave the session times as
                // given and take the day from the start time.
                if (dateKey.length() == 10 && dateKey.charAt(4) == '-' && dateKey.charAt(7) == '-') {
                    parsedDateKey = LocalDate.parse(dateKey);
                }
            } catch (Throwable ignored) {
                parsedDateKey = null;
            }
            if (parsedDateKey != null) {
                try {
                    LocalDate today = LocalDate.now(hzone);
                    LocalDate startLocalDate = Instant.ofEpochMilli(startTs).atZone(hzone).toLocalDate();
                    // A day key that is neither today nor the workout's own local day moves the
                    // session onto that day, but never into the future.
                    if (!parsedDateKey.equals(today) && !parsedDateKey.equals(startLocalDate)) {
                        // For example, a 5-minute workout on an older day becomes 15 minutes
                        // starting at that day's reminder time, with its end capped at now.
                        long duration = Math.max(15L * 60L * 1000L, endTs - startTs);
                        long safeStart = TimeSpans.atReminderTime(parsedDateKey)
                                .atZone(hzone).toInstant().toEpochMilli();
                        // The move is skipped when the reminder time on that day is less than a
                        // minute in the past or lies in the future.
                        if (safeStart < nowMs - 60_000L) {
                            endTs = Math.min(nowMs, safeStart + duration);
                            startTs = safeStart;
                        }
                    }
                } catch (Throwable ignored) {
                    // Keep the original values if date normalization fails.
                }
            }
            LocalDate workoutDay = parsedDateKey != null
                    ? parsedDateKey
                    : Instant.ofEpochMilli(startTs).atZone(hzone).toLocalDate();

            // Total sets from the JSON summary
            int totalSets = workout.optInt("totalSets", 0);

            // ── Resolve how this build should export workouts ────────────────
            // Writing a workout needs an explicit opt-in from the payload unless read-only import is off.
            boolean allowExport = workout.optBoolean("allowLegacyWrite", sAllowLegacyWrite);

            if (!allowExport && sReadOnlyImport) {
                // Read-only import mode: remove the app's own session for this day, insert nothing,
                // and report the currently known active calories.
                deleteTalviFenWorkoutForDate(activity, hcm, dateKey, "");
                // dedupId is empty, so only the day's client record id is matched. A negative
                // stored calorie value is reported as 0.
                long activeCalories = Math.max(0L, sLastExternalActiveCaloriesKcal);
                MainActivity.dispatchJsEvent("__onNativeHealthWorkoutSynced",
                        "{\"ok\":true,\"platform\":\"android_health_connect\",\"readOnlyImport\":true,\"date\":\"" + dateKey +
                        "\",\"recordsInserted\":0,\"deduplicatedWithWatch\":true,\"setsSynced\":" + totalSets +
                        ",\"activeCaloriesKcal\":" + activeCalories + ",\"caloriesKcal\":" + activeCalories +
                        ",\"exportCaloriesToHealth\":false,\"syncedAt\":\"" + Instant.now().toString() + "\"}");
                // This read may be dropped by the 2.5-second throttle or by the running-read
                // guard.
                readHealthMetricsFromHealthConnect(activity);
                return;
            }

            // ── Deduplication scan ─────────────────────────────────────────
            // Read existing exercise sessions around the workout day; the callback decides what to write.
            Instant checkStart = workoutDay.atStartOfDay(hzone).toInstant().minus(TimeMargins.dayWindowPadding());
            Instant checkEnd   = TimeSpans.nextDay(workoutDay).atStartOfDay(hzone).toInstant().plus(TimeMargins.dayWindowPadding());

            // Never ask Health Connect for a future window.
            Instant futureSafeEnd = Instant.ofEpochMilli(nowMs + 60_000L);
            // The end is capped at one minute past now.
            if (!checkEnd.isBefore(futureSafeEnd)) checkEnd = futureSafeEnd;
            // A window that ends at or before its start can occur when the day lies ahead of now.
            // It is replaced by 24 hours from the start.
            if (!checkEnd.isAfter(checkStart)) checkEnd = checkStart.plus(TimeSpans.twentyFourHours());

            TimeInstantRangeFilter dedupeFilter = new TimeInstantRangeFilter.Builder()
                    .setStartTime(checkStart)
                    .setEndTime(checkEnd)
                    .build();
            // This is a single request with the default page size and order. Only that page
            // reaches WatchWorkoutScanCallback, which receives the final start and end times.
            hcm.readRecords(
                    new ReadRecordsRequestUsingFilters.Builder<>(ExerciseSessionRecord.class)
                        .setTimeRangeFilter(dedupeFilter)
                        .build(),
                    activity.getMainExecutor(),
                    new WatchWorkoutScanCallback(activity, workoutDay, dateKey, deduplicateWithWatch, hcm, totalSets, startTs, endTs, workout, title, notes)
            );
        } catch (Throwable t) {
            Log.e("CKHealth", "Exception in syncWorkoutToHealthConnect", t);
        }
    }
}
