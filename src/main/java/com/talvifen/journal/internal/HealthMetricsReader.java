/*
 * Combines health readings collected into shared lists and arrays into one JSON payload, but only
 * in the last caller of run(). Each call decrements the shared pendingTasks counter; the call that
 * reaches zero merges duplicate sleep records into nights and picks the sleep to report, then
 * derives resting heart rate, HRV and today's active calories, deduplicates exercise sessions and
 * builds a per-day history. dailyMetrics, bodyMetrics and importCounts are inputs, and they also
 * receive results written here that the payload then reads. Each derivation stage runs in its own
 * try block, so a failure leaves that stage's fields absent or at earlier values while later
 * stages still run. The finished string goes to MainActivity.postJsCallback, after which
 * HealthConnectApi34Helper.sIsReadingMetrics is set to false and the executor is shut down.
 */
package com.talvifen.journal.internal;

import android.app.Activity;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.ExerciseSessionType;
import android.health.connect.datatypes.Metadata;
import android.util.Log;

import com.talvifen.journal.MainActivity;
import com.talvifen.journal.MainActivity.HealthConnectApi34Helper;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Runnable whose public final fields only hold references; the contents of the lists and arrays
 * can still change through any other reference to them, and run() overwrites some array slots.
 */
public final class HealthMetricsReader implements Runnable {
        /**
         * Shared countdown; it must start at the number of times run() will be called, because
         * only the call that brings it to zero does any work.
         */
        public final AtomicInteger pendingTasks;
        /**
         * Sleep records as long[]: [0] start and [1] end in epoch ms, [2] minutes counted as
         * sleep, [3] a minute count that night grouping raises to at least the night's span, [4] a
         * priority flag, and optionally [5] deep, [6] REM and [7] awake minutes.
         */
        public final List sleepSessions;
        /**
         * Slot [0] holds sleep minutes, [1] resting heart rate in bpm and [2] today's active kcal.
         * The payload omits [1] when it is not positive, and omits [0] and [2] when they are
         * negative.
         */
        public final long[] dailyMetrics;
        /**
         * Start of today, used as the morning start when no wake time is found.
         */
        public final Instant todayStart;
        /**
         * Resting heart rate readings as long[]{epoch ms, bpm}.
         */
        public final List restingHeartRateSamples;
        /**
         * Heart rate readings as long[]{epoch ms, bpm}, used for a resting heart rate fallback
         * during sleep and for per-workout heart rate figures.
         */
        public final List heartRateSamples;
        /**
         * HRV readings as double[]{epoch ms, value in ms}; values outside (0, 300) are ignored in
         * every stage that reads them.
         */
        public final List hrvSamples;
        /**
         * Slot [0] holds weight in kg, [1] body fat percent, [2] HRV in ms (replaced here by the
         * computed median) and [3] height in cm.
         */
        public final double[] bodyMetrics;
        /**
         * Energy records as Object[]{Long start ms, Long end ms, Double kcal, Boolean active,
         * String source key}, spread across local days for the daily calorie figures.
         */
        public final List calorieRecords;
        /**
         * Element [0] is copied verbatim into weightTimestamp when it is non-empty.
         */
        public final String[] weightTimestamps;
        /**
         * ExerciseSessionRecord objects to deduplicate and export as workouts.
         */
        public final List exerciseSessions;
        /**
         * Slot [0] is reported as exportedWorkoutsCount; slot [1] is set here to the number of
         * sessions dropped as duplicates.
         */
        public final int[] importCounts;
        /**
         * Passed to the helper that supplies the permissions JSON.
         */
        public final Activity activity;
        /**
         * Shut down by the finishing call once the payload has been posted.
         */
        public final ExecutorService executor;
        /**
         * Energy intervals as double[]{start ms, end ms, kcal, active flag}, where a flag above
         * 0.5 means active energy; used only for per-workout calories.
         */
        public final List energyIntervals;
        /**
         * Weight readings as double[]{epoch ms, kg} for the daily history.
         */
        public final List weightSamples;

        /**
         * Stores the references as given, so values run() writes into dailyMetrics, bodyMetrics
         * and importCounts are visible to every other holder of those arrays.
         */
        public HealthMetricsReader(AtomicInteger pendingTasks, List sleepSessions, long[] dailyMetrics, Instant todayStart, List restingHeartRateSamples, List heartRateSamples, List hrvSamples, double[] bodyMetrics, List calorieRecords, String[] weightTimestamps, List exerciseSessions, int[] importCounts, List energyIntervals, List weightSamples, Activity activity, ExecutorService executor) {
            this.pendingTasks = pendingTasks;
            this.sleepSessions = sleepSessions;
            this.dailyMetrics = dailyMetrics;
            this.todayStart = todayStart;
            this.restingHeartRateSamples = restingHeartRateSamples;
            this.heartRateSamples = heartRateSamples;
            this.hrvSamples = hrvSamples;
            this.bodyMetrics = bodyMetrics;
            this.calorieRecords = calorieRecords;
            this.weightTimestamps = weightTimestamps;
            this.exerciseSessions = exerciseSessions;
            this.importCounts = importCounts;
            this.energyIntervals = energyIntervals;
            this.weightSamples = weightSamples;
            this.activity = activity;
            this.executor = executor;
        }

        @Override
        public final void run() {
            // decrementAndGet is atomic, so only one call sees zero and builds the payload; every
            // other call returns without doing anything.
            if (this.pendingTasks.decrementAndGet() == 0) {
                // An empty sleepDate means no sleep was chosen, and it keeps the sleep date fields
                // out of the payload.
                String sleepDate = "";
                boolean todaySleepSynced = false;
                long bedtimeMs = 0;
                long wakeTimeMs = 0;
                // Declared outside the try so the daily history stage can reuse the merged records
                // and nights even if a later sleep step throws.
                ArrayList mergedSleepSessions = new ArrayList();
                ArrayList sleepNights = new ArrayList();
                try {
                    if (!this.sleepSessions.isEmpty()) {
                        // Sorting a copy leaves the shared list's order untouched for other
                        // holders.
                        ArrayList arrayList = new ArrayList(this.sleepSessions);
                        Collections.sort(arrayList, new RecordComparator(0));
                        for (int i = 0; i < arrayList.size(); i++) {
                            long[] session = (long[]) arrayList.get(i);
                            // Records with no counted minutes are skipped here and never reach the
                            // nights.
                            if (session[2] > 0) {
                                boolean overlapped = false;
                                for (int j = 0; j < mergedSleepSessions.size(); j++) {
                                    long[] existing = (long[]) mergedSleepSessions.get(j);
                                    long overlapStart = Math.max(session[0], existing[0]);
                                    long overlapEnd = Math.min(session[1], existing[1]);
                                    if (overlapEnd > overlapStart) {
                                        long overlapDuration = overlapEnd - overlapStart;
                                        // Span in ms of the shorter of the two records, floored at
                                        // 1.
                                        long shortestDuration = Math.max(1L, Math.min(session[1] - session[0], existing[1] - existing[0]));
                                        // Two records count as the same sleep when their overlap
                                        // is at least half the shorter span. Example: 22:00-06:00
                                        // and 23:00-05:00 overlap by 6 h, and 2 x 6 h >= 6 h, so
                                        // only one of them is kept.
                                        if (overlapDuration * 2 >= shortestDuration) {
                                            long sessionPriority = session.length > 4 ? session[4] : 0L;
                                            long existingPriority = existing.length > 4 ? existing[4] : 0L;
                                            // A higher [4] wins. On a tie, the record with more
                                            // counted minutes wins; otherwise the one already kept
                                            // stays.
                                            if (sessionPriority > existingPriority) {
                                                mergedSleepSessions.set(j, session);
                                            } else if (sessionPriority == existingPriority) {
                                                if (session[2] > existing[2]) {
                                                    mergedSleepSessions.set(j, session);
                                                }
                                            }
                                            overlapped = true;
                                            // Stops at the first matching kept record, so each
                                            // record replaces or is absorbed into at most one
                                            // slot.
                                            break;
                                        }
                                    }
                                }
                                if (!overlapped) {
                                    mergedSleepSessions.add(session);
                                }
                            }
                        }
                        if (!mergedSleepSessions.isEmpty()) {
                            ArrayList sortedSleepSessions = new ArrayList(mergedSleepSessions);
                            // Grouping walks the deduplicated records in RecordComparator(1)
                            // order, and the gap test below compares each record only with the
                            // night being built.
                            Collections.sort(sortedSleepSessions, new RecordComparator(1));
                            long[] currentNight = null;
                            for (int i = 0; i < sortedSleepSessions.size(); i++) {
                                long[] segment = (long[]) sortedSleepSessions.get(i);
                                long durationMin = segment[2];
                                if (durationMin > 0) {
                                    long deepMin = segment.length > 5 ? segment[5] : 0L;
                                    long remMin = segment.length > 6 ? segment[6] : 0L;
                                    long awakeMin = segment.length > 7 ? segment[7] : 0L;
                                    long wearable = segment.length > 4 ? segment[4] : 0L;
                                    // segments starting within 3 hours of the previous one belong to the same night
                                    if (currentNight != null && segment[0] - currentNight[1] <= 10800000L) {
                                        // The gap is start minus the night's current end, so a
                                        // record starting before that end (negative gap) also
                                        // joins, and the night widens to the union of bounds.
                                        // Example: a night ends 02:00 and the next record starts
                                        // 04:30; the gap of 9,000,000 ms is within the limit.
                                        if (segment[0] < currentNight[0]) {
                                            currentNight[0] = segment[0];
                                        }
                                        if (segment[1] > currentNight[1]) {
                                            currentNight[1] = segment[1];
                                        }
                                        currentNight[2] = currentNight[2] + durationMin;
                                        // [3] becomes the larger of its previous value and the
                                        // night's whole span in minutes, so it can exceed the
                                        // summed sleep minutes in [2] when the night has gaps.
                                        currentNight[3] = Math.max(currentNight[3], Math.max(0L, (currentNight[1] - currentNight[0]) / 60000L));
                                        // Any record with a positive [4] marks the whole night
                                        // with 1.
                                        if (wearable > 0) {
                                            currentNight[4] = 1;
                                        }
                                        currentNight[5] = currentNight[5] + deepMin;
                                        currentNight[6] = currentNight[6] + remMin;
                                        currentNight[7] = currentNight[7] + awakeMin;
                                    } else {
                                        // Creates a new array instead of reusing the record, so
                                        // widening and summing the night never alter the merged
                                        // records that the daily history may still read.
                                        currentNight = new long[]{segment[0], segment[1], durationMin, segment[3], wearable, deepMin, remMin, awakeMin};
                                        sleepNights.add(currentNight);
                                    }
                                }
                            }
                            Collections.sort(sleepNights, new RecordComparator(2));
                            ZoneId zone = ZoneId.systemDefault();
                            String todayIso = LocalDate.now(zone).toString();
                            // Every merged record has positive minutes and so yields a night,
                            // which guarantees index 0 exists. best stays at that first night in
                            // RecordComparator(2) order if none qualifies below.
                            long[] best = (long[]) sleepNights.get(0);
                            int candidateIndex = 0;
                            while (candidateIndex < sleepNights.size()) {
                                long[] candidate = (long[]) sleepNights.get(candidateIndex);
                                String candidateEndDate = Instant.ofEpochMilli(candidate[1]).atZone(zone).toLocalDate().toString();
                                // A night qualifies with at least 120 counted minutes, with a [3]
                                // of at least 180 minutes, or (further down) with at least 60
                                // minutes ending today. The first qualifying night in list order
                                // wins; a 90-minute nap ending yesterday fails all three tests.
                                if (candidate[2] >= 120) {
                                    best = candidate;
                                    break;
                                }
                                if (candidate[3] >= 180) {
                                    best = candidate;
                                    break;
                                }
                                // a short sleep only counts when it ends today and lasts at least an hour
                                if (todayIso.equals(candidateEndDate) && candidate[2] >= 60) {
                                    best = candidate;
                                    break;
                                }
                                candidateIndex++;
                            }
                            bedtimeMs = best[0];
                            wakeTimeMs = best[1];
                            // The sleep date is the local date of the chosen night's wake time, so
                            // a night from 23:00 to 07:00 is filed under the morning it ended.
                            sleepDate = Instant.ofEpochMilli(wakeTimeMs).atZone(zone).toLocalDate().toString();
                            long totalSleepMinutes = 0;
                            int nightIndex = 0;
                            // Adds up every night that ends on the same local date, including the
                            // chosen one, and widens bedtime and wake time to cover them all.
                            // Example: 360 minutes overnight plus a 60-minute nap ending that
                            // afternoon gives 420 minutes.
                            while (nightIndex < sleepNights.size()) {
                                long[] night = (long[]) sleepNights.get(nightIndex);
                                if (sleepDate.equals(Instant.ofEpochMilli(night[1]).atZone(zone).toLocalDate().toString())) {
                                    totalSleepMinutes += night[2];
                                    if (night[0] < bedtimeMs) {
                                        bedtimeMs = night[0];
                                    }
                                    if (night[1] > wakeTimeMs) {
                                        wakeTimeMs = night[1];
                                    }
                                }
                                nightIndex++;
                            }
                            if (totalSleepMinutes <= 0) {
                                totalSleepMinutes = best[2];
                            }
                            this.dailyMetrics[0] = Math.max(0L, totalSleepMinutes);
                            // True only when the chosen sleep ended on today's local date.
                            todaySleepSynced = sleepDate.equals(todayIso);
                        }
                    }
                } catch (Throwable th) {
                    // Whatever the sleep stage had already written stays in place, including
                    // dailyMetrics[0], bedtime and wake time; only the today flag is reset.
                    todaySleepSynced = false;
                }
                // This is the wake day's local midnight when a wake time is known, and otherwise
                // the start of today.
                long morningStart = this.todayStart.toEpochMilli();
                // wakeTimeMs stays 0 when no sleep was chosen, and then todayStart is kept.
                if (wakeTimeMs > 0) {
                    try {
                        ZoneId zone = ZoneId.systemDefault();
                        morningStart = Instant.ofEpochMilli(wakeTimeMs).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli();
                    } catch (Throwable th) {
                    }
                }
                try {
                    // The resting heart rate search starts at the earlier of bedtime and the wake
                    // day's midnight. With no bedtime it reaches back 48 hours (172,800,000 ms)
                    // from now.
                    long sleepResearchWindowStart = bedtimeMs > 0 ? Math.min(bedtimeMs, morningStart) : System.currentTimeMillis() - 172800000L;
                    long bestHrTime = 0;
                    long latestHrTime = 0;
                    long latestHr = -1;
                    for (int i = 0; i < this.restingHeartRateSamples.size(); i++) {
                        long[] sample = (long[]) this.restingHeartRateSamples.get(i);
                        if (sample[1] > 0) {
                            // Keeps the newest in-window reading with a positive bpm; each newer
                            // reading overwrites dailyMetrics[1].
                            if (sample[0] >= sleepResearchWindowStart && sample[0] > bestHrTime) {
                                bestHrTime = sample[0];
                                this.dailyMetrics[1] = sample[1];
                            }
                            // Also tracks the newest positive reading of all, for the last
                            // fallback below.
                            if (sample[0] > latestHrTime) {
                                latestHrTime = sample[0];
                                latestHr = sample[1];
                            }
                        }
                    }
                    // Runs only when no in-window resting reading was found and a sleep with wake
                    // after bedtime exists. Readings outside 30-200 bpm are dropped.
                    if (this.dailyMetrics[1] <= 0 && wakeTimeMs > bedtimeMs && !this.heartRateSamples.isEmpty()) {
                        ArrayList sleepHeartRates = new ArrayList();
                        for (int i = 0; i < this.heartRateSamples.size(); i++) {
                            long[] heartRateSample = (long[]) this.heartRateSamples.get(i);
                            if (heartRateSample[0] >= bedtimeMs && heartRateSample[0] <= wakeTimeMs && heartRateSample[1] >= 30 && heartRateSample[1] <= 200) {
                                sleepHeartRates.add(heartRateSample[1]);
                            }
                        }
                        if (!sleepHeartRates.isEmpty()) {
                            Collections.sort(sleepHeartRates);
                            // 20th percentile of the heart rate during sleep
                            int lowIndex = Math.min(sleepHeartRates.size() - 1, sleepHeartRates.size() / 5);
                            // Example: 12 in-sleep readings give index min(11, 12/5) = 2, the
                            // third lowest. With 1 to 4 readings the index is 0, the lowest.
                            this.dailyMetrics[1] = ((Long) sleepHeartRates.get(lowIndex)).longValue();
                        }
                    }
                    // Last resort: the newest resting reading regardless of its time.
                    if (this.dailyMetrics[1] <= 0 && latestHr > 0) {
                        this.dailyMetrics[1] = latestHr;
                    }
                } catch (Throwable th) {
                }
                try {
                    if (!this.hrvSamples.isEmpty()) {
                        ArrayList sortedHrvSamples = new ArrayList(this.hrvSamples);
                        Collections.sort(sortedHrvSamples, new RecordComparator(3));
                        ArrayList hrvValues = new ArrayList();
                        // The sleep window is used only when wake time follows bedtime, which also
                        // rules out the case where no sleep was chosen and both are 0.
                        if (wakeTimeMs > bedtimeMs) {
                            // The window runs from 30 minutes (1,800,000 ms) before bedtime, or
                            // from the wake day's midnight if that is earlier, to 30 minutes after
                            // waking.
                            long hrvWindowStart = Math.min(bedtimeMs - 1800000, morningStart);
                            long hrvWindowEnd = wakeTimeMs + 1800000;
                            for (int i = 0; i < sortedHrvSamples.size(); i++) {
                                double[] sample = (double[]) sortedHrvSamples.get(i);
                                if (sample[0] >= hrvWindowStart && sample[0] <= hrvWindowEnd) {
                                    if (sample[1] > 0 && sample[1] < 300) {
                                        hrvValues.add(sample[1]);
                                    }
                                }
                            }
                        }
                        // Used when the sleep window held no usable value; it anchors on the first
                        // sample in RecordComparator(3) order.
                        if (hrvValues.isEmpty()) {
                            double latestTime = ((double[]) sortedHrvSamples.get(0))[0];
                            // Keeps samples no earlier than 14 hours (50,400,000 ms) before the
                            // anchor that also fall on the anchor's local date and lie in (0,
                            // 300).
                            double windowStart = latestTime - 50400000;
                            ZoneId zone = ZoneId.systemDefault();
                            String latestDate = Instant.ofEpochMilli((long) latestTime).atZone(zone).toLocalDate().toString();
                            for (int i = 0; i < sortedHrvSamples.size(); i++) {
                                double[] sample = (double[]) sortedHrvSamples.get(i);
                                if (sample[0] >= windowStart && sample[1] > 0 && sample[1] < 300) {
                                    String sampleDate = Instant.ofEpochMilli((long) sample[0]).atZone(zone).toLocalDate().toString();
                                    if (latestDate.equals(sampleDate)) {
                                        hrvValues.add(sample[1]);
                                    }
                                }
                            }
                        }
                        if (!hrvValues.isEmpty()) {
                            Collections.sort(hrvValues);
                            int size = hrvValues.size();
                            // Median of the sorted values: [40, 50, 60, 70] gives (50 + 60) / 2 =
                            // 55, and [40, 50, 60] gives 50.
                            double median = size % 2 == 1 ? ((Double) hrvValues.get(size / 2)).doubleValue() : (((Double) hrvValues.get((size / 2) - 1)).doubleValue() + ((Double) hrvValues.get(size / 2)).doubleValue()) / 2.0d;
                            // Stored as a whole number of ms. If no value qualified,
                            // bodyMetrics[2] keeps whatever it held.
                            this.bodyMetrics[2] = Math.round(median);
                        }
                    }
                } catch (Throwable th) {
                }
                // Created before the try so the daily history can read per-day energy even when
                // this stage fails part way.
                Map dailyActiveMax = new HashMap();
                try {
                    ZoneId zone = ZoneId.systemDefault();
                    long nowEpochMs = System.currentTimeMillis();
                    Map dailyActiveCal = new HashMap();
                    Map dailyAllCal = new HashMap();
                    // Iteration holds the list's monitor, so code that also synchronizes on this
                    // list can't change it during the loop.
                    synchronized (this.calorieRecords) {
                        Iterator it = this.calorieRecords.iterator();
                        while (it.hasNext()) {
                            Object[] interval = (Object[]) it.next();
                            long startMs = ((Long) interval[0]).longValue();
                            long endMs = ((Long) interval[1]).longValue();
                            double totalKcal = ((Double) interval[2]).doubleValue();
                            boolean isActive = ((Boolean) interval[3]).booleanValue();
                            String key = (String) interval[4];
                            // Null or empty source keys share one bucket.
                            if (key == null || key.isEmpty()) {
                                key = "default";
                            }
                            // Only positive energy over an interval whose end is not before its
                            // start is counted.
                            if (totalKcal > 0 && endMs >= startMs) {
                                // The end is clamped to now, and an interval that starts in the
                                // future is skipped.
                                long clampedEndMs = Math.min(endMs, nowEpochMs);
                                if (clampedEndMs < startMs) {
                                    continue;
                                }
                                // The share divisor uses the unclamped end, so an interval that
                                // runs past now contributes only the fraction already elapsed.
                                long durationMs = endMs - startMs;
                                if (durationMs <= 0) {
                                    durationMs = 1;
                                }
                                // Days run from the start's local date through the clamped end's
                                // local date, stepping with TimeSpans.nextDay; dayStart and dayEnd
                                // bound each local day in milliseconds.
                                LocalDate startDay = Instant.ofEpochMilli(startMs).atZone(zone).toLocalDate();
                                LocalDate endDay = Instant.ofEpochMilli(clampedEndMs).atZone(zone).toLocalDate();
                                // spread the energy over the days the interval covers
                                for (LocalDate day = startDay; !day.isAfter(endDay); day = TimeSpans.nextDay(day)) {
                                    long dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli();
                                    long dayEnd = TimeSpans.nextDay(day).atStartOfDay(zone).toInstant().toEpochMilli();
                                    long overlapStart = Math.max(startMs, dayStart);
                                    long overlapEnd = Math.min(clampedEndMs, dayEnd);
                                    // Intervals of at most one minute put all their energy on the
                                    // end day, and longer ones split by overlap. Example: 100 kcal
                                    // from 23:00 to 01:00 gives 60/120 x 100 = 50 kcal to each
                                    // day.
                                    double dailyKcalPortion = durationMs <= 60000 ? (day.equals(endDay) ? totalKcal : 0.0d) : overlapEnd > overlapStart ? ((double) (overlapEnd - overlapStart) / durationMs * totalKcal) : 0.0d;
                                    if (dailyKcalPortion > 0) {
                                        String dayIso = day.toString();
                                        // Active and non-active records go into separate maps,
                                        // each keyed by date and then by source key.
                                        Map dayTypeMap = isActive ? dailyActiveCal : dailyAllCal;
                                        Map acc = (Map) dayTypeMap.get(dayIso);
                                        if (acc == null) {
                                            acc = new HashMap();
                                            dayTypeMap.put(dayIso, acc);
                                        }
                                        Double prev = (Double) acc.get(key);
                                        acc.put(key, Double.valueOf((prev != null ? prev.doubleValue() : 0.0d) + dailyKcalPortion));
                                    }
                                }
                            }
                        }
                    }
                    // Each day's figure is the largest single-source total across both maps, not a
                    // sum. Example: sources of 300 and 280 active kcal plus 2000 non-active kcal
                    // give 2000 for that day.
                    HashSet allDays = new HashSet();
                    allDays.addAll(dailyActiveCal.keySet());
                    allDays.addAll(dailyAllCal.keySet());
                    Iterator it = allDays.iterator();
                    while (it.hasNext()) {
                        String dayIso = (String) it.next();
                        Map active = (Map) dailyActiveCal.get(dayIso);
                        double activeMax = 0.0d;
                        if (active != null) {
                            for (Double acc : (Iterable<Double>) active.values()) {
                                if (acc != null && acc.doubleValue() > 0.0d) {
                                    activeMax = Math.max(activeMax, acc.doubleValue());
                                }
                            }
                        }
                        Map all = (Map) dailyAllCal.get(dayIso);
                        double allMax = 0.0d;
                        if (all != null) {
                            for (Double acc : (Iterable<Double>) all.values()) {
                                if (acc != null && acc.doubleValue() > 0.0d) {
                                    allMax = Math.max(allMax, acc.doubleValue());
                                }
                            }
                        }
                        double dayCal = Math.max(activeMax, allMax);
                        if (dayCal > 0.0d) {
                            dailyActiveMax.put(dayIso, dayCal);
                        }
                    }
                    String todayIso = LocalDate.now(zone).toString();
                    if (dailyActiveMax.containsKey(todayIso)) {
                        long energyTotalToday = Math.max(0L, Math.round(((Double) dailyActiveMax.get(todayIso)).doubleValue()));
                        // Today's figure only raises dailyMetrics[2], never lowers it, and the
                        // raised value is also stored in
                        // HealthConnectApi34Helper.sLastExternalActiveCaloriesKcal.
                        if (energyTotalToday > this.dailyMetrics[2]) {
                            this.dailyMetrics[2] = energyTotalToday;
                            HealthConnectApi34Helper.sLastExternalActiveCaloriesKcal = energyTotalToday;
                        }
                    }
                } catch (Throwable th) {
                }
                // The top-level object is built as text. Fields are appended only when their
                // values pass the tests below, and the permissions field closes the object at the
                // end.
                StringBuilder json = new StringBuilder();
                json.append("{\"ok\":true,\"platform\":\"android_health_connect\",\"readOnlyImport\":true,\"syncedAt\":\"");
                json.append(Instant.now().toString());
                json.append("\"");
                if (this.bodyMetrics[0] > 0) {
                    double rawKg = this.bodyMetrics[0];
                    // Weight is rounded to 0.1 kg before converting. Example: 72.46 kg becomes
                    // 72.5 kg, and 72.5 x 2.20462262 = 159.835..., reported as 159.8 lb.
                    double kg = Math.round(rawKg * 10.0d) / 10.0d;
                    double lbs = Math.round((kg * 2.20462262d) * 10.0d) / 10.0d;
                    json.append(",\"weightKg\":");
                    json.append(kg);
                    json.append(",\"weightLbs\":");
                    json.append(lbs);
                    if (this.weightTimestamps[0] != null && !this.weightTimestamps[0].isEmpty()) {
                        json.append(",\"weightTimestamp\":\"");
                        json.append(this.weightTimestamps[0]);
                        json.append("\"");
                    }
                    json.append(",\"weightSource\":\"health_connect\"");
                }
                // Heights outside 40-260 cm are left out.
                if (this.bodyMetrics[3] > 40 && this.bodyMetrics[3] < 260) {
                    json.append(",\"heightCm\":");
                    json.append(Math.round(this.bodyMetrics[3] * 10.0d) / 10.0d);
                    json.append(",\"heightSource\":\"health_connect\"");
                }
                if (this.bodyMetrics[1] > 0) {
                    json.append(",\"bodyFatPct\":");
                    json.append(Math.round(this.bodyMetrics[1] * 10.0d) / 10.0d);
                }
                // Zero minutes are still reported; the sleep date and the today flag appear only
                // when a sleep was chosen.
                if (this.dailyMetrics[0] >= 0) {
                    json.append(",\"sleepDurationMinutes\":");
                    json.append(this.dailyMetrics[0]);
                    if (sleepDate != null && !sleepDate.isEmpty()) {
                        json.append(",\"sleepDate\":\"");
                        json.append(sleepDate);
                        json.append("\",\"todaySleepSynced\":");
                        json.append(todaySleepSynced ? "true" : "false");
                    }
                }
                if (this.dailyMetrics[1] > 0) {
                    json.append(",\"restingHeartRateBpm\":");
                    json.append(this.dailyMetrics[1]);
                }
                // A negative value leaves out active calories here and HRV below, while zero is
                // still reported.
                if (this.dailyMetrics[2] >= 0) {
                    json.append(",\"activeCaloriesKcal\":");
                    json.append(this.dailyMetrics[2]);
                }
                if (this.bodyMetrics[2] >= 0) {
                    json.append(",\"hrvRmssdMs\":");
                    json.append(Math.round(this.bodyMetrics[2] * 10.0d) / 10.0d);
                }
                try {
                    // Sessions are walked in ExerciseStartTimeComparator order, and the kept list
                    // follows that order, which decides which sessions fall inside the 30-session
                    // cut.
                    ArrayList sortedExerciseSessions = new ArrayList(this.exerciseSessions);
                    Collections.sort(sortedExerciseSessions, new ExerciseStartTimeComparator());
                    ArrayList primaryExerciseSessions = new ArrayList();
                    for (int i = 0; i < sortedExerciseSessions.size(); i++) {
                        ExerciseSessionRecord night = (ExerciseSessionRecord) sortedExerciseSessions.get(i);
                        long candidateStartMs = night.getStartTime().toEpochMilli();
                        long candidateEndMs = night.getEndTime().toEpochMilli();
                        long candidateDurationMs = Math.max(1L, candidateEndMs - candidateStartMs);
                        boolean overlapsPrimarySession = false;
                        int j = 0;
                        while (true) {
                            if (j >= primaryExerciseSessions.size()) {
                                break;
                            }
                            ExerciseSessionRecord existing = (ExerciseSessionRecord) primaryExerciseSessions.get(j);
                            long existingStart = existing.getStartTime().toEpochMilli();
                            long existingEnd = existing.getEndTime().toEpochMilli();
                            long existingDuration = Math.max(1L, existingEnd - existingStart);
                            long overlapStartMs = Math.max(candidateStartMs, existingStart);
                            long overlapEndMs = Math.min(candidateEndMs, existingEnd);
                            if (overlapEndMs > overlapStartMs) {
                                // Overlap is measured against the shorter session. Example:
                                // 10:00-11:00 and 10:30-12:00 share 30 of the shorter session's 60
                                // minutes, a ratio of 0.5, so they count as one.
                                double overlapRatio = (double) (overlapEndMs - overlapStartMs) / Math.min(candidateDurationMs, existingDuration);
                                if (overlapRatio >= 0.5d) {
                                    overlapsPrimarySession = true;
                                    // keep the longer of two overlapping sessions
                                    if (candidateDurationMs > existingDuration) {
                                        primaryExerciseSessions.set(j, night);
                                    }
                                    // A candidate merges into at most one kept session.
                                    break;
                                }
                            }
                            j++;
                        }
                        if (!overlapsPrimarySession) {
                            primaryExerciseSessions.add(night);
                        }
                    }
                    // Number of sessions dropped as duplicates, reported later as
                    // watchSessionsDeduplicatedCount.
                    this.importCounts[1] = Math.max(0, sortedExerciseSessions.size() - primaryExerciseSessions.size());
                    ZoneId zone = ZoneId.systemDefault();
                    JSONArray workoutsArray = new JSONArray();
                    // At most the first 30 kept sessions are exported.
                    int loggedWorkoutCount = Math.min(30, primaryExerciseSessions.size());
                    // Index of the first of the seven listed strength and class types among the
                    // exported sessions. If none matches it stays 0, so the first exported session
                    // fills the lastWorkout fields.
                    int latestGymWorkoutIndex = 0;
                    for (int i = 0; i < loggedWorkoutCount; i++) {
                        int wType = ((ExerciseSessionRecord) primaryExerciseSessions.get(i)).getExerciseType();
                        if (wType == ExerciseSessionType.EXERCISE_SESSION_TYPE_STRENGTH_TRAINING || wType == ExerciseSessionType.EXERCISE_SESSION_TYPE_WEIGHTLIFTING
                                || wType == ExerciseSessionType.EXERCISE_SESSION_TYPE_CALISTHENICS || wType == ExerciseSessionType.EXERCISE_SESSION_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING
                                || wType == ExerciseSessionType.EXERCISE_SESSION_TYPE_BOOT_CAMP || wType == ExerciseSessionType.EXERCISE_SESSION_TYPE_EXERCISE_CLASS
                                || wType == ExerciseSessionType.EXERCISE_SESSION_TYPE_GYMNASTICS) {
                            latestGymWorkoutIndex = i;
                            break;
                        }
                    }
                    int i = 0;
                    while (i < loggedWorkoutCount) {
                        ExerciseSessionRecord session = (ExerciseSessionRecord) primaryExerciseSessions.get(i);
                        long workoutStartMs = session.getStartTime().toEpochMilli();
                        long workoutEndMs = session.getEndTime().toEpochMilli();
                        // Minutes rounded to one decimal; for example, 2,730,000 ms becomes 45.5
                        // minutes.
                        double workoutDurationMinutes = Math.round(Math.max(0L, workoutEndMs - workoutStartMs) / 60000.0d * 10.0d) / 10.0d;
                        long workoutHrSum = 0;
                        long workoutHrMax = 0;
                        long workoutHrMin = Long.MAX_VALUE;
                        int workoutHrCount = 0;
                        // Heart rate readings count toward the session if they fall from one
                        // minute before start to one minute after end and lie between 26 and 249
                        // bpm.
                        synchronized (this.heartRateSamples) {
                            for (long[] hrSample : (List<long[]>) this.heartRateSamples) {
                                if (hrSample[0] >= workoutStartMs - 60000L && hrSample[0] <= workoutEndMs + 60000L && hrSample[1] > 25 && hrSample[1] < 250) {
                                    workoutHrCount++;
                                    workoutHrSum += hrSample[1];
                                    if (hrSample[1] > workoutHrMax) {
                                        workoutHrMax = hrSample[1];
                                    }
                                    if (hrSample[1] < workoutHrMin) {
                                        workoutHrMin = hrSample[1];
                                    }
                                }
                            }
                        }
                        double workoutCalories = 0.0d;
                        double workoutActiveCalories = 0.0d;
                        double workoutCaloriesFromShortIntervals = 0.0d;
                        synchronized (this.energyIntervals) {
                            Iterator it = this.energyIntervals.iterator();
                            while (it.hasNext()) {
                                double[] calInterval = (double[]) it.next();
                                double calIntervalStartMs = calInterval[0];
                                double calIntervalEndMs = calInterval[1];
                                // Duration is floored at 1 ms so the share below never divides by
                                // zero.
                                double calIntervalDurationMs = Math.max(1.0d, calIntervalEndMs - calIntervalStartMs);
                                if (calIntervalEndMs > workoutStartMs && calIntervalStartMs < workoutEndMs) {
                                    double overlapStartMs = Math.max(workoutStartMs, calIntervalStartMs);
                                    double overlapEndMs = Math.min(workoutEndMs, calIntervalEndMs);
                                    // The share is the fraction of the interval that lies inside
                                    // the workout. Example: a 50 kcal interval from 10:00 to
                                    // 10:10, against a workout starting 10:05, gives 0.5 and adds
                                    // 25 kcal.
                                    double overlapRatio = Math.min(1.0d, Math.max(0.0d, (overlapEndMs - overlapStartMs) / calIntervalDurationMs));
                                    // intervals of at most four hours
                                    boolean isShortInterval = calIntervalDurationMs <= 1.44E7d;
                                    // Active short intervals, active long intervals and non-active
                                    // short intervals feed three separate sums; non-active long
                                    // intervals are ignored.
                                    if (calInterval[3] > 0.5d) {
                                        if (isShortInterval) {
                                            workoutActiveCalories += calInterval[2] * overlapRatio;
                                        } else {
                                            workoutCalories += calInterval[2] * overlapRatio;
                                        }
                                    } else if (isShortInterval) {
                                        workoutCaloriesFromShortIntervals += calInterval[2] * overlapRatio;
                                    }
                                }
                            }
                        }
                        // short intervals win; long active intervals are only the fallback
                        double shortIntervalCalories = Math.max(workoutActiveCalories, workoutCaloriesFromShortIntervals);
                        if (shortIntervalCalories > 0.5d) {
                            workoutCalories = shortIntervalCalories;
                        }
                        // -1 marks that no usable calorie figure exists and keeps caloriesKcal out
                        // of the session JSON.
                        long workoutCaloriesKcal = workoutCalories > 0.5d ? Math.round(workoutCalories) : -1L;
                        Metadata workoutMetadata = session.getMetadata();
                        // Without a metadata id, the id is "hc-" followed by the start time in
                        // epoch ms.
                        String workoutSessionId = (workoutMetadata == null || workoutMetadata.getId() == null) ? "hc-" + workoutStartMs : workoutMetadata.getId();
                        String workoutSourcePackage = (workoutMetadata == null || workoutMetadata.getDataOrigin() == null) ? "health_connect" : workoutMetadata.getDataOrigin().getPackageName();
                        // The workout date is the local date of its start.
                        String workoutDate = session.getStartTime().atZone(zone).toLocalDate().toString();
                        String workoutExerciseType = HealthConnectApi34Helper.mapExerciseSessionTypeName(session.getExerciseType());
                        // The title falls back to the mapped exercise type name.
                        String workoutTitle = session.getTitle() != null ? session.getTitle().toString() : workoutExerciseType;
                        String workoutNotes = session.getNotes() != null ? session.getNotes().toString() : null;
                        int workoutLapCount = session.getSegments() != null ? session.getSegments().size() : 0;
                        JSONObject workoutJson = new JSONObject();
                        workoutJson.put("sessionId", workoutSessionId);
                        workoutJson.put("date", workoutDate);
                        workoutJson.put("startTimeIso", session.getStartTime().toString());
                        workoutJson.put("endTimeIso", session.getEndTime().toString());
                        workoutJson.put("durationMinutes", workoutDurationMinutes);
                        workoutJson.put("exerciseType", workoutExerciseType);
                        workoutJson.put("exerciseTypeCode", session.getExerciseType());
                        workoutJson.put("title", workoutTitle);
                        if (workoutNotes != null && !workoutNotes.isEmpty()) {
                            workoutJson.put("notes", workoutNotes);
                        }
                        if (workoutCaloriesKcal >= 0) {
                            workoutJson.put("caloriesKcal", workoutCaloriesKcal);
                        }
                        if (workoutHrCount > 0) {
                            // Average bpm is rounded to the nearest whole number. The minimum
                            // remains Long.MAX_VALUE only when no reading matched, and in that
                            // case it is not written.
                            workoutJson.put("avgHeartRateBpm", Math.round((double) workoutHrSum / workoutHrCount));
                            workoutJson.put("maxHeartRateBpm", workoutHrMax);
                            workoutJson.put("minHeartRateBpm", workoutHrMin);
                        }
                        // A zero sample count is still written.
                        workoutJson.put("heartRateSamplesCount", workoutHrCount);
                        workoutJson.put("segmentsCount", workoutLapCount);
                        workoutJson.put("sourceApp", workoutSourcePackage);
                        workoutsArray.put(workoutJson);
                        // Only the session chosen above adds the lastWorkout fields, and
                        // JSONObject.quote escapes their string values.
                        if (i == latestGymWorkoutIndex) {
                            json.append(",\"lastWorkoutSyncedDate\":");
                            json.append(JSONObject.quote(workoutDate));
                            json.append(",\"lastWorkoutDurationMinutes\":");
                            json.append(workoutDurationMinutes);
                            if (workoutCaloriesKcal > 0) {
                                json.append(",\"lastWorkoutCaloriesKcal\":");
                                json.append(workoutCaloriesKcal);
                            }
                            if (workoutHrCount > 0) {
                                json.append(",\"lastWorkoutAvgHeartRateBpm\":");
                                json.append(Math.round((double) workoutHrSum / workoutHrCount));
                                json.append(",\"lastWorkoutMaxHeartRateBpm\":");
                                json.append(workoutHrMax);
                                json.append(",\"lastWorkoutMinHeartRateBpm\":");
                                json.append(workoutHrMin);
                            }
                            json.append(",\"lastWorkoutExerciseType\":");
                            json.append(JSONObject.quote(workoutExerciseType));
                            json.append(",\"lastWorkoutTitle\":");
                            json.append(JSONObject.quote(workoutTitle));
                            // Missing heart rate figures are logged as -1.
                            Log.i("CKHealth", "Primary imported gym workout: date=" + workoutDate + " type=" + workoutExerciseType + " title=" + workoutTitle + " durationMin=" + workoutDurationMinutes + " avgHr=" + (workoutHrCount > 0 ? Math.round((double) workoutHrSum / workoutHrCount) : -1L) + " maxHr=" + (workoutHrCount > 0 ? workoutHrMax : -1L) + " minHr=" + (workoutHrCount > 0 ? workoutHrMin : -1L) + " hrSamples=" + workoutHrCount + " kcal=" + workoutCaloriesKcal);
                        }
                        i++;
                    }
                    // These two fields are appended only after every exported session has been
                    // built.
                    json.append(",\"importedWorkoutsCount\":");
                    json.append(workoutsArray.length());
                    json.append(",\"importedWorkouts\":");
                    json.append(workoutsArray.toString());
                } catch (Throwable th) {
                }
                try {
                    ZoneId exportZone = ZoneId.systemDefault();
                    // A TreeSet of yyyy-MM-dd strings keeps the dates in calendar order, because
                    // that format sorts the same way as text for four-digit years.
                    TreeSet dailyDates = new TreeSet();
                    Map dayTotalSleepMinutes = new HashMap();
                    Map dayDeepSleepMinutes = new HashMap();
                    Map dayRemSleepMinutes = new HashMap();
                    Map dayAwakeMinutes = new HashMap();
                    Map dayRestingHR = new HashMap();
                    Map dayHRV = new HashMap();
                    Map dayActiveCal = new HashMap();
                    Map dayBodyWeight = new HashMap();
                    // Uses the grouped nights when there are any. It falls back to the merged
                    // records, which can be non-empty here only if the sleep stage threw before
                    // grouping.
                    List dailySleepCandidates = !sleepNights.isEmpty() ? sleepNights : mergedSleepSessions;
                    for (long[] sleepCandidate : (List<long[]>) dailySleepCandidates) {
                        if (sleepCandidate[2] > 0) {
                            // Each night is filed under the local date of its end, and minutes of
                            // nights sharing a date add up; stage minutes are added only when
                            // present and positive.
                            String dateIso = Instant.ofEpochMilli(sleepCandidate[1]).atZone(exportZone).toLocalDate().toString();
                            dailyDates.add(dateIso);
                            Long totalMinutesToDate = (Long) dayTotalSleepMinutes.get(dateIso);
                            dayTotalSleepMinutes.put(dateIso, Long.valueOf((totalMinutesToDate != null ? totalMinutesToDate.longValue() : 0L) + sleepCandidate[2]));
                            if (sleepCandidate.length > 5 && sleepCandidate[5] > 0) {
                                Long deepMinutesToDate = (Long) dayDeepSleepMinutes.get(dateIso);
                                dayDeepSleepMinutes.put(dateIso, Long.valueOf((deepMinutesToDate != null ? deepMinutesToDate.longValue() : 0L) + sleepCandidate[5]));
                            }
                            if (sleepCandidate.length > 6 && sleepCandidate[6] > 0) {
                                Long remMinutesToDate = (Long) dayRemSleepMinutes.get(dateIso);
                                dayRemSleepMinutes.put(dateIso, Long.valueOf((remMinutesToDate != null ? remMinutesToDate.longValue() : 0L) + sleepCandidate[6]));
                            }
                            if (sleepCandidate.length > 7 && sleepCandidate[7] > 0) {
                                Long awakeMinutesToDate = (Long) dayAwakeMinutes.get(dateIso);
                                dayAwakeMinutes.put(dateIso, Long.valueOf((awakeMinutesToDate != null ? awakeMinutesToDate.longValue() : 0L) + sleepCandidate[7]));
                            }
                        }
                    }
                    synchronized (this.restingHeartRateSamples) {
                        ArrayList sortedRestingHrSamples = new ArrayList(this.restingHeartRateSamples);
                        // Readings are sorted with RecordComparator(4), and only the first
                        // positive reading per date is kept, so that order decides which reading
                        // represents each day.
                        Collections.sort(sortedRestingHrSamples, new RecordComparator(4));
                        for (long[] restingHrSample : (List<long[]>) sortedRestingHrSamples) {
                            if (restingHrSample[1] > 0) {
                                String hrDateIso = Instant.ofEpochMilli(restingHrSample[0]).atZone(exportZone).toLocalDate().toString();
                                dailyDates.add(hrDateIso);
                                if (!dayRestingHR.containsKey(hrDateIso)) {
                                    dayRestingHR.put(hrDateIso, Long.valueOf(restingHrSample[1]));
                                }
                            }
                        }
                    }
                    // The wake day's entry is overwritten with the resting heart rate chosen
                    // earlier, which may have come from the sleep percentile or the newest-reading
                    // fallback.
                    if (wakeTimeMs > 0 && this.dailyMetrics[1] > 0) {
                        String latestWakeDate = Instant.ofEpochMilli(wakeTimeMs).atZone(exportZone).toLocalDate().toString();
                        dailyDates.add(latestWakeDate);
                        dayRestingHR.put(latestWakeDate, Long.valueOf(this.dailyMetrics[1]));
                    }
                    // All HRV readings in (0, 300) are grouped by local date, and each day reports
                    // their median.
                    synchronized (this.hrvSamples) {
                        for (double[] hrvSample : (List<double[]>) this.hrvSamples) {
                            if (hrvSample[1] > 0 && hrvSample[1] < 300) {
                                String hrvDateIso = Instant.ofEpochMilli((long) hrvSample[0]).atZone(exportZone).toLocalDate().toString();
                                dailyDates.add(hrvDateIso);
                                List hrvDailySamples = (List) dayHRV.get(hrvDateIso);
                                if (hrvDailySamples == null) {
                                    hrvDailySamples = new ArrayList();
                                    dayHRV.put(hrvDateIso, hrvDailySamples);
                                }
                                hrvDailySamples.add(hrvSample[1]);
                            }
                        }
                    }
                    // The earlier HRV figure fills the wake day only when no reading fell on that
                    // date.
                    if (wakeTimeMs > 0 && this.bodyMetrics[2] > 0) {
                        String latestHrvDate = Instant.ofEpochMilli(wakeTimeMs).atZone(exportZone).toLocalDate().toString();
                        dailyDates.add(latestHrvDate);
                        if (!dayHRV.containsKey(latestHrvDate)) {
                            ArrayList hrvFallback = new ArrayList();
                            hrvFallback.add(this.bodyMetrics[2]);
                            dayHRV.put(latestHrvDate, hrvFallback);
                        }
                    }
                    // Copies per-day energy from the calorie stage, listing only positive values.
                    for (Map.Entry dayTotal : (Set<Map.Entry>) dailyActiveMax.entrySet()) {
                        if (dayTotal.getValue() != null && ((Double) dayTotal.getValue()).doubleValue() > 0.0d) {
                            dailyDates.add((String) dayTotal.getKey());
                            dayActiveCal.put((String) dayTotal.getKey(), (Double) dayTotal.getValue());
                        }
                    }
                    synchronized (this.weightSamples) {
                        for (double[] weightSample : (List<double[]>) this.weightSamples) {
                            if (weightSample[1] > 0) {
                                String weightDateIso = Instant.ofEpochMilli((long) weightSample[0]).atZone(exportZone).toLocalDate().toString();
                                dailyDates.add(weightDateIso);
                                // The first positive weight per date in list order is kept; the
                                // list is not sorted here.
                                if (!dayBodyWeight.containsKey(weightDateIso)) {
                                    dayBodyWeight.put(weightDateIso, weightSample[1]);
                                }
                            }
                        }
                    }
                    JSONArray dailyArray = new JSONArray();
                    // One timestamp is shared by every day entry.
                    String exportNow = Instant.now().toString();
                    Iterator it = dailyDates.iterator();
                    while (it.hasNext()) {
                        String dateIso = (String) it.next();
                        JSONObject dayJson = new JSONObject();
                        dayJson.put("date", dateIso);
                        if (dayTotalSleepMinutes.containsKey(dateIso)) {
                            dayJson.put("sleepDurationMinutes", dayTotalSleepMinutes.get(dateIso));
                        }
                        if (dayDeepSleepMinutes.containsKey(dateIso)) {
                            dayJson.put("deepSleepMinutes", dayDeepSleepMinutes.get(dateIso));
                        }
                        if (dayRemSleepMinutes.containsKey(dateIso)) {
                            dayJson.put("remSleepMinutes", dayRemSleepMinutes.get(dateIso));
                        }
                        if (dayAwakeMinutes.containsKey(dateIso)) {
                            dayJson.put("awakeMinutes", dayAwakeMinutes.get(dateIso));
                        }
                        if (dayRestingHR.containsKey(dateIso)) {
                            dayJson.put("restingHeartRateBpm", dayRestingHR.get(dateIso));
                        }
                        if (dayHRV.containsKey(dateIso)) {
                            List hrvDaily = (List) dayHRV.get(dateIso);
                            // Sorts the day's list in place, then applies the same median rule as
                            // above, rounded to whole ms.
                            Collections.sort(hrvDaily);
                            int hrvSize = hrvDaily.size();
                            double medianHrv = hrvSize % 2 == 1 ? ((Double) hrvDaily.get(hrvSize / 2)).doubleValue() : (((Double) hrvDaily.get((hrvSize / 2) - 1)).doubleValue() + ((Double) hrvDaily.get(hrvSize / 2)).doubleValue()) / 2.0d;
                            dayJson.put("hrvRmssdMs", Math.round(medianHrv));
                        }
                        if (dayActiveCal.containsKey(dateIso)) {
                            dayJson.put("activeCaloriesKcal", Math.round(((Double) dayActiveCal.get(dateIso)).doubleValue()));
                        }
                        if (dayBodyWeight.containsKey(dateIso)) {
                            double exportWeightKg = Math.round(((Double) dayBodyWeight.get(dateIso)).doubleValue() * 10.0d) / 10.0d;
                            double exportWeightLbs = Math.round((exportWeightKg * 2.20462262d) * 10.0d) / 10.0d;
                            dayJson.put("weightKg", exportWeightKg);
                            dayJson.put("weightLbs", exportWeightLbs);
                            // The same weight is written under two pairs of key names.
                            dayJson.put("bodyWeightKg", exportWeightKg);
                            dayJson.put("bodyWeightLbs", exportWeightLbs);
                        }
                        dayJson.put("syncedAt", exportNow);
                        dayJson.put("source", "android_health_connect");
                        dailyArray.put(dayJson);
                    }
                    json.append(",\"dailyHistory\":");
                    json.append(dailyArray.toString());
                } catch (Throwable th) {
                }
                // importCounts[0] is reported as it is. The permissions field holds whatever
                // getHealthSyncStatusJson returns for the activity, and the closing brace ends the
                // object.
                json.append(",\"exportedWorkoutsCount\":").append(this.importCounts[0]).append(",\"watchSessionsDeduplicatedCount\":").append(this.importCounts[1]).append(",\"permissions\":").append(HealthConnectApi34Helper.getHealthSyncStatusJson(this.activity)).append("}");
                Log.i("CKHealth", "ReadHealthMetrics summary: weightKg=" + this.bodyMetrics[0] + " heightCm=" + this.bodyMetrics[3] + " bodyFatPct=" + this.bodyMetrics[1] + " sleepMin=" + this.dailyMetrics[0] + " sleepDate=" + sleepDate + " todaySleepSynced=" + todaySleepSynced + " rhr=" + this.dailyMetrics[1] + " hrv=" + this.bodyMetrics[2] + " activeCal=" + this.dailyMetrics[2] + " hrSamples=" + this.heartRateSamples.size() + " calIntervals=" + this.energyIntervals.size());
                // Posted only after every stage has run, so the callback receives one object per
                // completed read.
                MainActivity.postJsCallback("__onNativeHealthMetrics", json.toString());
                // Set to false only after the payload has been posted.
                HealthConnectApi34Helper.sIsReadingMetrics.set(false);
                // shutdown() stops the executor from accepting new tasks; tasks already submitted
                // still run.
                this.executor.shutdown();
            }
        }
}
