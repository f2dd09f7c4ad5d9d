package com.talvifen.journal.internal;

import java.util.List;

// Callback that receives a list of sleep session records.
public interface SleepRecordSink {
    /**
     * Receives a raw List, and SleepRecordMapper casts each element to SleepSessionRecord.
     */
    void consume(List records);
}
