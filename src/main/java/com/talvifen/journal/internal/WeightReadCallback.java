/*
 * Adds every weight record from a Health Connect read to a shared series of epoch-millis and
 * kilogram pairs. It writes the newest weight and its timestamp into slot 0 of two shared arrays,
 * then runs the completion callback on any outcome.
 */
package com.talvifen.journal.internal;

import android.health.connect.ReadRecordsResponse;
import android.health.connect.datatypes.WeightRecord;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.util.List;

public final class WeightReadCallback implements OutcomeReceiver {
    public final List weightSeries;

    public final double[] latestWeights;
    public final String[] latestDates;

    public final Runnable onDone;

    public WeightReadCallback(List weightSeries, double[] latestWeights, String[] latestDates, HealthMetricsReader onDone) {
        this.weightSeries = weightSeries;
        this.latestWeights = latestWeights;
        this.latestDates = latestDates;
        this.onDone = onDone;
    }

    @Override
    public void onResult(Object out) {
        ReadRecordsResponse<?> response = (ReadRecordsResponse<?>) out;
        try {
            Instant latestTime = Instant.EPOCH;
            for (WeightRecord record : (List<WeightRecord>) response.getRecords()) {
                // Grams divided by 1000 give kilograms, e.g. 72500 g becomes 72.5 kg.
                double weightKg = record.getWeight().getInGrams() / 1000.0;
                // Every record is added in response order, not only the newest.
                weightSeries.add(new double[]{record.getTime().toEpochMilli(), weightKg});
                if (record.getTime().isAfter(latestTime)) {
                    latestTime = record.getTime();
                    latestWeights[0] = weightKg;
                    // The date is Instant.toString output, an ISO-8601 UTC timestamp rather than a
                    // local date.
                    latestDates[0] = latestTime.toString();
                }
            }
        } catch (Throwable ignored) { }
        onDone.run();
    }

    @Override
    public void onError(Throwable error) {
        onDone.run();
    }
}
