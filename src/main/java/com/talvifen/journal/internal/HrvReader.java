/*
 * Appends each heart-rate-variability record in a batch to the shared list as a double pair of
 * epoch milliseconds and RMSSD milliseconds, with no filtering or source check.
 */
package com.talvifen.journal.internal;

import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;

import java.util.List;

public final class HrvReader implements SleepRecordSink {
        public final List records;

        public HrvReader(List batch) {
            this.records = batch;
        }

        @Override
        public final void consume(List list) {
            for (Object o : list) {
                HeartRateVariabilityRmssdRecord r = (HeartRateVariabilityRmssdRecord) o;
                records.add(new double[]{r.getTime().toEpochMilli(),
                        r.getHeartRateVariabilityMillis()});
            }
        }
    }
