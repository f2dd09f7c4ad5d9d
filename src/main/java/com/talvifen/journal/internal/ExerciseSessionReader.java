/*
 * Handles the result of a Health Connect read of exercise sessions and checks this app's own
 * sessions against workouts written by other sources. A first pass adds external sessions that the
 * helper classifies as strength or watch workouts to the shared sessions list and gathers their
 * local dates. A second pass walks only this app's own sessions. It deletes every one of them when
 * read-only import is on, or, with deduplication enabled, those whose day key matches a gathered
 * date. Kept and deleted counts go into counts[0] and counts[1]. onDone runs once after either
 * callback, so the caller's chain continues after a failure too.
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

import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ExerciseSessionReader implements OutcomeReceiver {
        public final List sessions;
        public final HealthConnectManager manager;
        public final Runnable onDone;
        public final Activity activity;
        public final int[] counts;

        public ExerciseSessionReader(Activity host, List found, HealthConnectManager healthManager, int[] countsOut, HealthMetricsReader done) {
            this.activity = host;
            this.sessions = found;
            this.manager = healthManager;
            this.counts = countsOut;
            this.onDone = done;
        }

        @Override
        public final void onError(Throwable th) {
            HealthConnectException hce = (HealthConnectException) th;
            Log.w("CKHealth", "Read ExerciseSessionRecord error: " + (hce != null ? hce.getMessage() : "unknown"));
            // The error is only logged, and onDone still runs so the continuation is not left
            // waiting, while counts and sessions keep whatever they held.
            onDone.run();
        }

        @Override
        public final void onResult(Object o) {
            ReadRecordsResponse response = (ReadRecordsResponse) o;
            try {
                List<ExerciseSessionRecord> recs = response.getRecords();
                String ownPkg = activity.getPackageName();
                // Dates come from the device's default zone, so the same instant can yield a
                // different day string after a zone change.
                ZoneId zone = ZoneId.systemDefault();
                Set<String> watchDates = new HashSet<>();

                // Pass 1: collect gym/watch workout dates so we can skip duplicates in Pass 2
                for (ExerciseSessionRecord s : recs) {
                    Metadata md = s.getMetadata();
                    String src = md != null && md.getDataOrigin() != null
                            ? md.getDataOrigin().getPackageName()
                            : "";
                    boolean isOurs = (src != null) && (src.equals(ownPkg) || "com.talvifen.journal".equals(src));
                    if (isOurs) continue;
                    // Only external sessions the helper accepts by exercise type and title are
                    // imported; other external activities are ignored entirely.
                    if (!MainActivity.HealthConnectApi34Helper.isStrengthOrWatchWorkoutType(s.getExerciseType(), s.getTitle())) continue;

                    sessions.add(s);
                    String startDate = s.getStartTime().atZone(zone).toLocalDate().toString();
                    String endDate = s.getEndTime().atZone(zone).toLocalDate().toString();
                    // Both start and end dates are kept, so a session crossing midnight, e.g.
                    // 23:30 to 00:40, marks two calendar days.
                    watchDates.add(startDate);
                    watchDates.add(endDate);
                    CharSequence title = s.getTitle();
                    Log.i("CKHealth", "Imported external gym ExerciseSessionRecord: date=" + startDate
                            + " pkg=" + src + " type=" + s.getExerciseType()
                            + " start=" + s.getStartTime() + " end=" + s.getEndTime()
                            + " title=" + (title != null ? title.toString() : ""));
                }

                // The helper is called only when at least one external workout day was found.
                if (!watchDates.isEmpty()) {
                    MainActivity.HealthConnectApi34Helper.recordKnownWatchWorkoutDates(activity, watchDates);
                }

                // Pass 2: auto-delete own duplicates that overlap with watch data or import-blocked sessions
                int ownSessionCount = 0;
                int deletedCount = 0;
                for (ExerciseSessionRecord s : recs) {
                    Metadata md = s.getMetadata();
                    String src = md != null && md.getDataOrigin() != null
                            ? md.getDataOrigin().getPackageName()
                            : "";
                    // Pass 2 is the inverse of the pass 1 filter: it keeps only sessions whose
                    // origin is this app's package or the hard-coded one.
                    if (src == null || (!src.equals(ownPkg) && !"com.talvifen.journal".equals(src))) continue;
                    String clientId = md != null ? md.getClientRecordId() : "";
                    String recordId = md != null ? md.getId() : "";
                    // The day key is the client record id minus the 11-character ck-workout-
                    // prefix, e.g. ck-workout-abc gives abc. Otherwise it is the local start date,
                    // which matches watchDates entries only when it uses the same ISO date form.
                    String dayKey = (clientId != null && clientId.startsWith("ck-workout-"))
                            ? clientId.substring(11)
                            : s.getStartTime().atZone(zone).toLocalDate().toString();

                    // Read-only import removes every own session whatever its date. Otherwise
                    // removal needs both the deduplicate flag, set through
                    // JsBridge.setDeduplicateWatchWorkouts, and an external workout on the same
                    // day key.
                    if (MainActivity.HealthConnectApi34Helper.sReadOnlyImport
                            || (MainActivity.HealthConnectApi34Helper.sDeduplicateWatchWorkouts && watchDates.contains(dayKey))) {
                        deletedCount++;
                        Log.i("CKHealth", "Auto-cleaning TrainingLog session on " + dayKey
                                + " (Read-Only Import / Watch deduplication)");
                        // deletedCount counts delete calls made here; the outcome of the call is
                        // not checked before the loop moves on.
                        MainActivity.HealthConnectApi34Helper.deleteTalviFenWorkoutForDate(activity, manager, dayKey, recordId);
                        continue;
                    }

                    ownSessionCount++;
                    CharSequence title = s.getTitle();
                    CharSequence notes = s.getNotes();
                    int segmentCount = s.getSegments() != null ? s.getSegments().size() : 0;
                    Log.i("CKHealth", "Verified in HealthConnect: id=" + clientId
                            + " start=" + s.getStartTime() + " end=" + s.getEndTime()
                            + " segments=" + segmentCount
                            + " title=" + (title != null ? title.toString() : "")
                            + " notes=" + (notes != null ? notes.toString() : ""));
                }

                // These writes happen only if both passes finish. A throwable earlier skips them
                // and leaves the previous values in counts.
                counts[0] = ownSessionCount;
                counts[1] = deletedCount;
                Log.i("CKHealth",
                        "HealthConnect ExerciseSessionRecord summary: TrainingLog=" + ownSessionCount
                                + " importedGymWorkouts=" + sessions.size()
                                + " watchStrengthDays=" + watchDates.size()
                                + " autoDeletedDuplicates=" + deletedCount
                                + " totalInLast30d=" + recs.size());
            } catch (Throwable t) {
                // fall through to continuation
            }
            // Reached on success and after any swallowed throwable, so onDone runs once per
            // onResult.
            onDone.run();
        }
    }
