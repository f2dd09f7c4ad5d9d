package com.talvifen.journal.internal;

import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.SleepSessionRecord.StageType;

import java.time.Duration;
import java.util.Iterator;
import java.util.List;

// Maps SleepSessionRecord objects into numeric tuples for the native bridge.
public final class SleepRecordMapper implements SleepRecordSink {
    public final List results;

    public SleepRecordMapper(List results) {
        this.results = results;
    }

    // Accumulates stage durations per session, falling back to the session length when no sleep stages are present.
    @Override
    public final void consume(List records) {
        Iterator iterator = records.iterator();
        while (iterator.hasNext()) {
            SleepSessionRecord s = (SleepSessionRecord)iterator.next();
            // Session length in whole minutes, truncated and clamped at 0 if the end precedes the
            // start.
            long sessionMinutes = Math.max(0L, Duration.between(s.getStartTime(), s.getEndTime()).toMinutes());
            long sleepSeconds = 0L;
            long awakeSeconds = 0L;
            long deepSeconds = 0L;
            long remSeconds = 0L;
            boolean hasStages = false;
            List stages = s.getStages();
            if (stages != null && !stages.isEmpty()) {
                Iterator stageIt = stages.iterator();
                while (stageIt.hasNext()) {
                    SleepSessionRecord.Stage st = (SleepSessionRecord.Stage)stageIt.next();
                    // Stage lengths are summed in seconds and rounded to minutes only at the end.
                    // Three 50 s stages give 150 s, which rounds to 3 min, not 0.
                    long stageSeconds = Math.max(0L, Duration.between(st.getStartTime(), st.getEndTime()).getSeconds());
                    // Sleeping, light, deep and REM stages add to sleepSeconds. Only light, deep and
                    // REM set hasStages. Deep also adds to deepSeconds and REM to remSeconds. Awake,
                    // out of bed and awake in bed add to awakeSeconds. Other types are ignored.
                    switch(st.getType()) {
                        case StageType.STAGE_TYPE_SLEEPING: {
                            sleepSeconds += stageSeconds;
                            break;
                        }
                        case StageType.STAGE_TYPE_SLEEPING_LIGHT:
                        case StageType.STAGE_TYPE_SLEEPING_DEEP:
                        case StageType.STAGE_TYPE_SLEEPING_REM: {
                            sleepSeconds += stageSeconds;
                            hasStages = true;
                            if (st.getType() == StageType.STAGE_TYPE_SLEEPING_DEEP) {
                                deepSeconds += stageSeconds;
                                break;
                            }
                            if (st.getType() == StageType.STAGE_TYPE_SLEEPING_REM) {
                                remSeconds += stageSeconds;
                            }
                            break;
                        }
                        case StageType.STAGE_TYPE_AWAKE:
                        case StageType.STAGE_TYPE_AWAKE_OUT_OF_BED:
                        case StageType.STAGE_TYPE_AWAKE_IN_BED: {
                            awakeSeconds += stageSeconds;
                            hasStages = true;
                            break;
                        }
                    }
                }
            }
            // Staged sleep wins. Without it, awake minutes come off sessionMinutes only if that
            // leaves a positive value. Example: sessionMinutes 480 and awakeSeconds 1800 (30 min)
            // give sleepMinutes 450.
            long sleepMinutes = sessionMinutes;
            if (sleepSeconds > 0L) { sleepMinutes = Math.round(sleepSeconds / 60.0); }
            else if (awakeSeconds > 0L) {
                sleepMinutes = sessionMinutes;
                if (sessionMinutes > Math.round(awakeSeconds / 60.0)) { sleepMinutes = sessionMinutes - Math.round(awakeSeconds / 60.0); }
            }
            long deepMinutes = deepSeconds > 0L ? Math.round(deepSeconds / 60.0) : 0L;
            long remMinutes = remSeconds > 0L ? Math.round(remSeconds / 60.0) : 0L;
            // With no stages sleepMinutes equals sessionMinutes, so this fallback yields 0.
            long awakeMinutes = awakeSeconds > 0L ? Math.round(awakeSeconds / 60.0) : Math.max(0L, sessionMinutes - sleepMinutes);
            // Tuple order is start ms, end ms, sleep minutes, session minutes, hasStages as 1/0,
            // deep, REM and awake minutes. Readers depend on these positions.
            results.add(new long[]{s.getStartTime().toEpochMilli(), s.getEndTime().toEpochMilli(), sleepMinutes, sessionMinutes, hasStages ? 1L : 0L, deepMinutes, remMinutes, awakeMinutes});
        }
    }
}
