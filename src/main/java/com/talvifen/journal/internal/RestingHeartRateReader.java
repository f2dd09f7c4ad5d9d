/*
 * Appends each resting heart rate record in a batch to the shared list as a long pair of epoch
 * milliseconds and beats per minute, keeping every record.
 */
package com.talvifen.journal.internal;

import android.health.connect.datatypes.RestingHeartRateRecord;

import java.util.List;

public final class RestingHeartRateReader implements SleepRecordSink {
        public final List records;

        public RestingHeartRateReader(List batch) {
            this.records = batch;
        }

        @Override
        public final void consume(List list) {
            for (Object o : list) {
                RestingHeartRateRecord r = (RestingHeartRateRecord) o;
                records.add(new long[]{r.getTime().toEpochMilli(), (long) r.getBeatsPerMinute()});
            }
        }
    }
