/*
 * Decides, from the exercise sessions read for one day, whether to write this app's workout
 * session or defer to a session from another app. Sessions count only when they start on the
 * target date; this app's own sessions supply an id for deletion, and others the helper classes as
 * strength or watch workouts mark the day as covered. A covered day is cached and, with
 * deduplication on, the own session is deleted and zero inserts are reported; otherwise the
 * session is inserted. On a read failure, the cached dates and the error text choose between
 * deleting, deferring and inserting.
 */
package com.talvifen.journal.internal;

import android.app.Activity;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.Metadata;
import android.os.OutcomeReceiver;
import android.util.Log;

import com.talvifen.journal.MainActivity;
import com.talvifen.journal.MainActivity.HealthConnectApi34Helper;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;

import org.json.JSONObject;

public final class WatchWorkoutScanCallback implements OutcomeReceiver {
    public final Activity activity;

    public final LocalDate date;

    public final String dateString;

    public final boolean checkForWatchDuplicates;

    public final HealthConnectManager healthManager;

    public final int setCount;

    public final long startMillis;
    public final long endMillis;

    public final JSONObject workoutJson;
    public final String title;
    public final String notes;

    public WatchWorkoutScanCallback(Activity activity, LocalDate date, String dateString, boolean checkForWatchDuplicates, HealthConnectManager healthManager, int setCount, long startMillis, long endMillis, JSONObject workoutJson, String title, String notes) {
        this.activity = activity;
        this.date = date;
        this.dateString = dateString;
        this.checkForWatchDuplicates = checkForWatchDuplicates;
        this.healthManager = healthManager;
        this.setCount = setCount;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.workoutJson = workoutJson;
        this.title = title;
        this.notes = notes;
    }

    @Override
    public void onResult(Object out) {
        ReadRecordsResponse<?> response = (ReadRecordsResponse<?>) out;
        boolean hasWatchWorkout = false;
        String watchPkg = "";
        String existingCkSessionId = "";
        long watchStartMs = 0, watchEndMs = 0;
        try {
            String ownPkg = activity.getPackageName();
            ZoneId zone = ZoneId.systemDefault();
            for (Object raw : response.getRecords()) {
                ExerciseSessionRecord session = (ExerciseSessionRecord) raw;
                String pkg = "";
                Metadata meta = session.getMetadata();
                if (meta != null && meta.getDataOrigin() != null) {
                    pkg = meta.getDataOrigin().getPackageName();
                }
                // The date uses the device's current zone, so a session starting at 23:30 local
                // time belongs to that day even when its UTC date is the next one.
                LocalDate sessDate = session.getStartTime().atZone(zone).toLocalDate();
                if (!sessDate.equals(this.date)) continue;
                // Sessions written by this app are remembered so they can be deleted if a Watch session exists.
                if (pkg != null && (pkg.equals(ownPkg) || "com.repbook.app".equals(pkg))) {
                    if (meta != null && meta.getId() != null) {
                        // When several own sessions exist, the last one with an id wins, and that
                        // id is passed to the delete call.
                        existingCkSessionId = meta.getId();
                    }
                    // Own sessions are never counted as external workouts.
                    continue;
                }
                int exerciseType = session.getExerciseType();
                if (HealthConnectApi34Helper.isStrengthOrWatchWorkoutType(exerciseType, session.getTitle())) {
                    // Later matches overwrite earlier ones, so the package and times come from the
                    // last matching session in the response.
                    hasWatchWorkout = true;
                    // A null origin package becomes the fixed label "wearable" in logs and the
                    // JSON reply.
                    watchPkg = pkg != null ? pkg : "wearable";
                    watchStartMs = session.getStartTime().toEpochMilli();
                    watchEndMs = session.getEndTime().toEpochMilli();
                    Log.i("CKHealth", "Detected external Watch workout on " + dateString + " from pkg=" + watchPkg + " type=" + exerciseType + " start=" + session.getStartTime() + " end=" + session.getEndTime());
                }
            }
        } catch (Throwable th) {
            // A failure partway through keeps whatever was found before it, so a match seen
            // earlier still counts.
            Log.w("CKHealth", "Watch session scan warning: " + th.getMessage());
        }

        if (hasWatchWorkout) {
            ArrayList knownDates = new ArrayList();
            knownDates.add(dateString);
            // The day is cached whether or not deduplication is on, so a later failed read can
            // still rely on it.
            HealthConnectApi34Helper.recordKnownWatchWorkoutDates(activity, knownDates);
        }

        if (hasWatchWorkout && checkForWatchDuplicates) {
            Log.i("CKHealth", "Skipping duplicate Repbook ExerciseSessionRecord on " + dateString + " because external Watch workout (" + watchPkg + ") already exists.");
            // Nothing is inserted on this branch; the reply reports recordsInserted 0 with
            // deduplicatedWithWatch true, and the calories figure is clamped at zero.
            HealthConnectApi34Helper.deleteTalviFenWorkoutForDate(activity, healthManager, dateString, existingCkSessionId);
            long caloriesKcal = Math.max(0L, HealthConnectApi34Helper.sLastExternalActiveCaloriesKcal);
            MainActivity.postJsCallback(
                    "__onNativeHealthWorkoutSynced",
                    "{\"ok\":true,\"platform\":\"android_health_connect\",\"date\":\"" + dateString + "\",\"recordsInserted\":0,\"deduplicatedWithWatch\":true,\"watchPackage\":\"" + watchPkg + "\",\"setsSynced\":" + setCount + "," +
                            "\"activeCaloriesKcal\":" + caloriesKcal + ",\"caloriesKcal\":" + caloriesKcal + "," +
                            "\"exportCaloriesToHealth\":false," +
                            "\"syncedAt\":\"" + Instant.now().toString() + "\"}");
            HealthConnectApi34Helper.readHealthMetricsFromHealthConnect(activity);
        } else {
            // Align the exported session with the Watch session's time range when one was found.
            long finalStartMs = (hasWatchWorkout && watchStartMs > 0) ? watchStartMs : startMillis;
            long finalEndMs = (hasWatchWorkout && watchEndMs > finalStartMs) ? watchEndMs : endMillis;
            HealthConnectApi34Helper.insertWorkoutSessionDirectly(activity, healthManager, workoutJson, dateString, title, notes, finalStartMs, finalEndMs, setCount);
        }
    }

    @Override
    public void onError(Throwable error) {
        // With deduplication on, a cached known date takes priority over the error text, and the
        // delete gets an empty id because no own session was read.
        HealthConnectException hce = (HealthConnectException) error;
        String errMsg = (hce != null && hce.getMessage() != null) ? hce.getMessage() : "";
        if (checkForWatchDuplicates) {
            if (HealthConnectApi34Helper.isKnownWatchWorkoutDate(activity, dateString)) {
                Log.i("CKHealth", "Skipping duplicate Repbook ExerciseSessionRecord on " + dateString + " via cached Watch workout date while background read is unavailable.");
                HealthConnectApi34Helper.deleteTalviFenWorkoutForDate(activity, healthManager, dateString, "");
            } else if (errMsg.contains("from other applications") || errMsg.contains("in background")) {
                Log.i("CKHealth", "Deferring workout export for " + dateString + " until foreground/background read permission allows Watch deduplication check.");
            } else {
                HealthConnectApi34Helper.insertWorkoutSessionDirectly(activity, healthManager, workoutJson, dateString, title, notes, startMillis, endMillis, setCount);
            }
        } else {
            // With deduplication off the read error is ignored and the session is inserted with
            // the requested times.
            HealthConnectApi34Helper.insertWorkoutSessionDirectly(activity, healthManager, workoutJson, dateString, title, notes, startMillis, endMillis, setCount);
        }
    }
}
