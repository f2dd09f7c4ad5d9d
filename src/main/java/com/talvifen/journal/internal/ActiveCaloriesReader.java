/*
 * Filters Health Connect active-calorie records into collections owned by the caller. Each consume
 * call walks one batch and skips three kinds of rows: those whose origin is this app's package or
 * the hard-coded package string, those with no energy, and those outside the kilocalorie range.
 * Every row left is appended to both lists. Only element 0 of totals and counts is updated, and
 * only for rows ending at or after cutoff.
 */
package com.talvifen.journal.internal;

import android.app.Activity;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.units.Energy;

import java.time.Instant;
import java.util.List;

public final class ActiveCaloriesReader implements SleepRecordSink {
        public final List calorieSamples;
        public final Instant cutoff;
        public final List calorieRows;
        public final Activity activity;
        public final double[] totals;
        public final int[] counts;

        public ActiveCaloriesReader(Activity host, List samples, List rows, Instant cut, double[] sums, int[] countOut) {
            this.activity = host;
            this.calorieSamples = samples;
            this.calorieRows = rows;
            this.cutoff = cut;
            this.totals = sums;
            this.counts = countOut;
        }

        @Override
        public final void consume(List list) {
            String pkg = activity.getPackageName();
            for (Object o : list) {
                ActiveCaloriesBurnedRecord r = (ActiveCaloriesBurnedRecord) o;
                Metadata md = r.getMetadata();
                // A record with no metadata or data origin gets an empty source, which matches
                // neither package, so it is treated as external.
                String src = md != null && md.getDataOrigin() != null
                        ? md.getDataOrigin().getPackageName()
                        : "";
                boolean isOurs = (src != null) && (src.equals(pkg) || "com.talvifen.journal".equals(src));
                if (isOurs) continue; // skip rows written by this app

                Energy energy = r.getEnergy();
                if (energy == null) continue;
                // Energy reports small calories, and dividing by 1000 gives kilocalories, e.g.
                // 250000 becomes 250.0.
                double kcal = energy.getInCalories() / 1000.0;
                // Zero, negative and above-15000 kcal values are dropped before any list or total
                // is touched.
                if (kcal <= 0.0 || kcal > 15000.0) continue;

                calorieSamples.add(new double[]{
                r.getStartTime().toEpochMilli(),
                r.getEndTime().toEpochMilli(),
                kcal,
                1.0
        });
                calorieRows.add(new Object[]{
                r.getStartTime().toEpochMilli(),
                r.getEndTime().toEpochMilli(),
                kcal,
                true,
                src != null ? src : ""
        });
                // A row ending exactly at cutoff is still counted, because isBefore is false for
                // equal instants.
                if (!r.getEndTime().isBefore(cutoff)) {
                    totals[0] += kcal;
                    counts[0] += 1;
                }
            }
        }
    }
