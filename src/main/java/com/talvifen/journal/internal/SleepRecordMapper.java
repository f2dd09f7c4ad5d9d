package com.talvifen.journal.internal;

import android.health.connect.datatypes.SleepSessionRecord;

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
            long rT = Math.max(0L, java.time.Duration.between((java.time.temporal.Temporal)s.getStartTime(), (java.time.temporal.Temporal)s.getEndTime()).toMinutes());
            long sS = 0L;
            long aS = 0L;
            long dS = 0L;
            long rS = 0L;
            boolean iS = false;
            java.util.List stages = s.getStages();
            if (stages != null && !stages.isEmpty()) {
                java.util.Iterator stageIt = stages.iterator();
                while (stageIt.hasNext()) {
                    SleepSessionRecord.Stage st = (SleepSessionRecord.Stage)stageIt.next();
                    // Stage lengths are summed in seconds and rounded to minutes only at the end.
                    // Three 50 s stages give 150 s, which rounds to 3 min, not 0.
                    long sD = Math.max(0L, java.time.Duration.between((java.time.temporal.Temporal)st.getStartTime(), (java.time.temporal.Temporal)st.getEndTime()).getSeconds());
                    // Types 2, 4, 5 and 6 add to sS. Only 4, 5 and 6 set iS. Type 5 also adds to
                    // dS and 6 to rS. Types 1, 3 and 7 add to aS. Other types are ignored.
                    switch(st.getType()) {
                        case 2: {
                            sS += sD;
                            break;
                        }
                        case 4:
                        case 5:
                        case 6: {
                            sS += sD;
                            iS = true;
                            if (st.getType() == 5) {
                                dS += sD;
                                break;
                            }
                            if (st.getType() == 6) {
                                rS += sD;
                            }
                            break;
                        }
                        case 1:
                        case 3:
                        case 7: {
                            aS += sD;
                            iS = true;
                            break;
                        }
                    }
                }
            }
            // Staged sleep wins. Without it, awake minutes come off rT only if that leaves a
            // positive value. Example: rT 480 and aS 1800 s (30 min) give sM 450.
            long sM = rT;
            if (sS > 0L) { sM = Math.round((double)sS / 60.0); }
            else if (aS > 0L) {
                sM = rT;
                if (rT > Math.round((double)aS / 60.0)) { sM = rT - Math.round((double)aS / 60.0); }
            }
            long dM = dS > 0L ? Math.round((double)dS / 60.0) : 0L;
            long rM = rS > 0L ? Math.round((double)rS / 60.0) : 0L;
            // With no stages sM equals rT, so this fallback yields 0.
            long aM = aS > 0L ? Math.round((double)aS / 60.0) : Math.max(0L, rT - sM);
            // Tuple order is start ms, end ms, sM, rT, iS as 1/0, dM, rM, aM. Readers depend on
            // these positions.
            results.add(new long[]{s.getStartTime().toEpochMilli(), s.getEndTime().toEpochMilli(), sM, rT, iS ? 1L : 0L, dM, rM, aM});
        }
    }
}
