/*
 * Completes a workout insert. On success it logs the session, posts a JSON result to the
 * __onNativeHealthWorkoutSynced JavaScript callback and rereads health metrics; on failure it logs
 * and posts ok false.
 */
package com.talvifen.journal.internal;

import android.app.Activity;
import android.health.connect.HealthConnectException;
import android.os.OutcomeReceiver;
import android.util.Log;

import com.talvifen.journal.MainActivity;
import com.talvifen.journal.MainActivity.HealthConnectApi34Helper;

import java.time.Instant;
import java.util.List;

public final class WorkoutExportCallback implements OutcomeReceiver {
    public final String sessionId;

    public final int setCount;

    public final Instant start;
    public final Instant end;

    public final String title;
    public final String notes;

    public final List records;

    public final Activity activity;

    public WorkoutExportCallback(String sessionId, int setCount, Instant start, Instant end, String title, String notes, List records, Activity activity) {
        this.sessionId = sessionId;
        this.setCount = setCount;
        this.start = start;
        this.end = end;
        this.title = title;
        this.notes = notes;
        this.records = records;
        this.activity = activity;
    }

    @Override
    public void onResult(Object out) {
        Log.i("CKHealth", "Exported workout ck-workout-" + sessionId + " (" + setCount + " sets) start=" + start + " end=" + end + " title=" + title + " notes=" + notes);
        // The calories come from a static field on the helper, clamped at zero (e.g. -1 becomes
        // 0), and are sent as both active and total calories.
        long caloriesKcal = Math.max(0L, HealthConnectApi34Helper.sLastExternalActiveCaloriesKcal);
        // The date field carries sessionId, and recordsInserted is the size of the list passed in;
        // the response object itself is not read.
        MainActivity.postJsCallback(
                "__onNativeHealthWorkoutSynced",
                "{\"ok\":true,\"platform\":\"android_health_connect\",\"date\":\"" + sessionId + "\",\"recordsInserted\":" + records.size() + ",\"deduplicatedWithWatch\":false,\"setsSynced\":" + setCount + "," +
                        "\"activeCaloriesKcal\":" + caloriesKcal + ",\"caloriesKcal\":" + caloriesKcal + "," +
                        "\"exportCaloriesToHealth\":false," +
                        "\"syncedAt\":\"" + Instant.now().toString() + "\"}");
        // Metrics are reread only after a successful export.
        HealthConnectApi34Helper.readHealthMetricsFromHealthConnect(activity);
    }

    @Override
    public void onError(Throwable error) {
        HealthConnectException hce = (HealthConnectException) error;
        Log.e("CKHealth", "Failed workout export ck-workout-" + sessionId + ": " + (hce != null ? hce.getMessage() : "unknown"), error);
        // The failure payload carries only ok and platform, so the receiver gets no date or error
        // text.
        MainActivity.postJsCallback(
                "__onNativeHealthWorkoutSynced",
                "{\"ok\":false,\"platform\":\"android_health_connect\"}");
    }
}
