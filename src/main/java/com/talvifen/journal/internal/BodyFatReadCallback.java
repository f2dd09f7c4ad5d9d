/*
 * Takes the body-fat percentage of the newest record in a Health Connect read response and stores
 * it in slot 1 of a shared array. It then runs the completion callback after success, error or a
 * thrown exception alike.
 */
package com.talvifen.journal.internal;

import android.health.connect.ReadRecordsResponse;
import android.health.connect.datatypes.BodyFatRecord;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.util.List;

public final class BodyFatReadCallback implements OutcomeReceiver {
    public final double[] latestBodyFat;

    public final Runnable onDone;

    /**
     * The reader passed as onDone is kept as a plain Runnable and runs once for each outcome.
     */
    public BodyFatReadCallback(double[] latestBodyFat, HealthMetricsReader onDone) {
        this.latestBodyFat = latestBodyFat;
        this.onDone = onDone;
    }

    @Override
    public void onResult(Object out) {
        ReadRecordsResponse<?> response = (ReadRecordsResponse<?>) out;
        try {
            // Starting at the epoch with a strict after-test means records at or before it are
            // ignored, and a tie keeps the first record seen.
            Instant latestTime = Instant.EPOCH;
            for (BodyFatRecord record : (List<BodyFatRecord>) response.getRecords()) {
                if (record.getTime().isAfter(latestTime)) {
                    latestTime = record.getTime();
                    latestBodyFat[1] = record.getPercentage().getValue();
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
