/*
 * Comparator over untyped rows whose mode, fixed at construction, picks both the array type and
 * the ordering; compare casts each argument, so a row of the wrong array type throws
 * ClassCastException.
 */
package com.talvifen.journal.internal;

import java.util.Comparator;

/**
 * Sorts metric rows depending on the mode: mode 3 compares double arrays by their first
 * value (descending), all other modes compare long arrays.
 */
public final class RecordComparator implements Comparator {
    public final int mode;

    public RecordComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (mode) {
            case 0:
            case 1:
            case 2:
                long[] arrayA = (long[]) a;
                long[] arrayB = (long[]) b;
                return compareLongArrays(arrayA, arrayB);
            case 3:
                double[] dA = (double[]) a;
                double[] dB = (double[]) b;
                return Double.compare(dB[0], dA[0]);
            default:
                long[] sessionA = (long[]) a;
                long[] sessionB = (long[]) b;
                return compareLongArrays(sessionA, sessionB);
        }
    }

    /**
     * Mode 1 sorts index 0 ascending and mode 2 sorts index 1 descending; any other mode except 0
     * sorts index 0 descending.
     */
    public int compareLongArrays(long[] a, long[] b) {
        switch (mode) {
            case 0:
                // Mode 0 sorts index 1 descending, then index 4 descending, where rows of length 4
                // or less count as 0, then index 2 descending. For example, with both rows at 60
                // in index 1, a row with index 4 of 2 goes ahead of one without it.
                int durationCompare = Long.compare(b[1], a[1]);
                if (durationCompare != 0) {
                    return durationCompare;
                }
                long rawPriA = a.length > 4 ? a[4] : 0L;
                long rawPriB = b.length > 4 ? b[4] : 0L;
                int priorityCompare = Long.compare(rawPriB, rawPriA);
                if (priorityCompare != 0) {
                    return priorityCompare;
                }
                return Long.compare(b[2], a[2]);
            case 1:
                return Long.compare(a[0], b[0]);
            case 2:
                return Long.compare(b[1], a[1]);
            case 3:
            default:
                return Long.compare(b[0], a[0]);
        }
    }
}
