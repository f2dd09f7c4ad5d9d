/*
 * Flattens heart-rate records into long pairs of epoch millis and beats per minute, appended to a
 * shared list capped at 6000 entries.
 */
package com.talvifen.journal.internal;

import android.health.connect.datatypes.HeartRateRecord;

import java.util.List;

public final class HeartRateSampleCollector implements SleepRecordSink {
    public final List samples;

    public HeartRateSampleCollector(List samples) {
        this.samples = samples;
    }

    @Override
    public void consume(List records) {
        for (Object recordObj : records) {
            // The cap counts rows already added from earlier pages, so once 6000 is reached later
            // pages add nothing, and the inner check stops partway through a record.
            if (samples.size() >= 6000) break;
            HeartRateRecord record = (HeartRateRecord) recordObj;
            List<HeartRateRecord.HeartRateSample> bmSamples = record.getSamples();
            if (bmSamples != null) {
                for (HeartRateRecord.HeartRateSample sample : bmSamples) {
                    if (samples.size() >= 6000) break;
                    samples.add(new long[]{sample.getTime().toEpochMilli(), sample.getBeatsPerMinute()});
                }
            }
        }
    }
}
