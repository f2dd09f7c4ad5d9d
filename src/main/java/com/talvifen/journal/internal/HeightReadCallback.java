/*
 * Stores the height of the newest record, converted to centimetres, in slot 3 of a shared array.
 * It then runs the completion callback after success, error or a thrown exception alike.
 */
package com.talvifen.journal.internal;

import android.health.connect.ReadRecordsResponse;
import android.health.connect.datatypes.HeightRecord;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.util.List;

public final class HeightReadCallback implements OutcomeReceiver {
    public final double[] heightMetrics;

    public final Runnable onDone;

    public HeightReadCallback(double[] heightMetrics, HealthMetricsReader onDone) {
        this.heightMetrics = heightMetrics;
        this.onDone = onDone;
    }

    @Override
    public void onResult(Object out) {
        ReadRecordsResponse<?> response = (ReadRecordsResponse<?>) out;
        try {
            // With a strict after-test, records at or before the epoch are ignored and a tie keeps
            // the record listed first.
            Instant latestTime = Instant.EPOCH;
            for (HeightRecord record : (List<HeightRecord>) response.getRecords()) {
                if (record.getTime().isAfter(latestTime)) {
                    latestTime = record.getTime();
                    // Height is stored in centimetres.
                    heightMetrics[3] = record.getHeight().getInMeters() * 100.0;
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
