/*
 * Orders exercise sessions newest first by comparing the second session's start time against the
 * first's, so a later start sorts earlier.
 */
package com.talvifen.journal.internal;

import android.health.connect.datatypes.ExerciseSessionRecord;

import java.util.Comparator;

public final class ExerciseStartTimeComparator implements Comparator {
    @Override
    public int compare(Object a, Object b) {
        ExerciseSessionRecord sessionA = (ExerciseSessionRecord) a;
        ExerciseSessionRecord sessionB = (ExerciseSessionRecord) b;
        return sessionB.getStartTime().compareTo(sessionA.getStartTime());
    }
}
