/*
 * Static helpers returning fixed java.time durations and simple date shifts.
 */
package com.talvifen.journal.internal;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

/** Named java.time spans and dates. */
public abstract class TimeSpans {

    public static Duration twentyFourHours() { return Duration.ofHours(24); }
    public static Duration thirtyDays() { return Duration.ofDays(30); }
    public static Duration sevenDays() { return Duration.ofDays(7); }
    /**
     * Always 365 days, so it is one day shorter than a leap calendar year.
     */
    public static Duration oneYear() { return Duration.ofDays(365); }
    public static Duration ninetyDays() { return Duration.ofDays(90); }

    public static LocalDate nextDay(LocalDate d) { return d.plusDays(1); }
    /**
     * Gives 17:30 on the given date, with no zone attached.
     */
    public static LocalDateTime atReminderTime(LocalDate d) { return d.atTime(17, 30); }
}
