/*
 * Holds a context, a tag and a delay in milliseconds, and when run passes all three, plus null, to
 * MainActivity.runBackgroundCloudSync.
 */
package com.talvifen.journal.internal;

import android.content.Context;

import com.talvifen.journal.MainActivity;

public final class DelayedStartTask implements Runnable {
    public final Context ctx;
    public final String tag;
    public final long delayMs;
    public DelayedStartTask(Context ctx, String tag, long delayMs) {
        this.ctx = ctx;
        this.tag = tag;
        this.delayMs = delayMs;
    }
    @Override
    public final void run() {
        MainActivity.runBackgroundCloudSync(ctx, tag, delayMs, null);
    }
}
