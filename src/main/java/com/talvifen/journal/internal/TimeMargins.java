package com.talvifen.journal.internal;

import java.time.Duration;

/** Named java.time margins. */
public abstract class TimeMargins {

    /** Widens a day's window on both sides so sessions recorded under another zone still fall in it. */
    public static Duration dayWindowPadding() { return Duration.ofHours(12); }
}
