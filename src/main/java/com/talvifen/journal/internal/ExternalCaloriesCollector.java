/*
 * Turns each page of total-calories records into two parallel row lists. It drops records written
 * by this app or a second fixed package, records without energy, and values outside the accepted
 * range.
 */
package com.talvifen.journal.internal;

import android.app.Activity;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.health.connect.datatypes.units.Energy;

import java.util.List;

public final class ExternalCaloriesCollector implements SleepRecordSink {
    public final Activity activity;

    public final List calorieSamples;

    public final List sessionRows;

    public ExternalCaloriesCollector(Activity activity, List calorieSamples, List sessionRows) {
        this.activity = activity;
        this.calorieSamples = calorieSamples;
        this.sessionRows = sessionRows;
    }

    @Override
    public void consume(List records) {
        String ownPkg = activity.getPackageName();
        for (Object recordObj : records) {
            TotalCaloriesBurnedRecord record = (TotalCaloriesBurnedRecord) recordObj;
            String pkg = "";
            Metadata meta = record.getMetadata();
            // A record with no metadata or origin keeps the empty package name and is counted as
            // external.
            if (meta != null && meta.getDataOrigin() != null) {
                pkg = meta.getDataOrigin().getPackageName();
            }
            // Skip calories written by this app itself.
            if (pkg != null && (pkg.equals(ownPkg) || "com.repbook.app".equals(pkg))) {
                continue;
            }
            Energy energy = record.getEnergy();
            if (energy == null) continue;
            // Energy is read in calories and divided by 1000 to give kilocalories, e.g. 450000 cal
            // gives 450.0 kcal.
            double kcal = energy.getInCalories() / 1000.0;
            // Keeps only 0 < kcal <= 15000; zero, negative and NaN values all fail the test and
            // are dropped.
            if (!(kcal > 0 && kcal <= 15000)) continue;
            calorieSamples.add(new double[]{
                    record.getStartTime().toEpochMilli(),
                    record.getEndTime().toEpochMilli(),
                    kcal, 0.0
            });
            // Both lists get one row per kept record in the same order, so index i refers to the
            // same record in each; here a null package is stored as an empty string.
            sessionRows.add(new Object[]{
                    record.getStartTime().toEpochMilli(),
                    record.getEndTime().toEpochMilli(),
                    kcal, false, pkg != null ? pkg : ""
            });
        }
    }
}
