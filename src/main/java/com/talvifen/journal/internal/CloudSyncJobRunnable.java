/*
 * Runs one background cloud sync inside a JobService job, using the job's network and the reason
 * it was started for. While the app is not in the foreground, the next background sync is
 * scheduled. The job is always reported finished, even when the sync throws.
 */
package com.talvifen.journal.internal;

import android.app.job.JobParameters;
import android.content.Context;
import android.net.Network;

import com.talvifen.journal.MainActivity;

public final class CloudSyncJobRunnable implements Runnable {
    public final String reason;
    public final Network network;
    public final MainActivity.BackgroundCloudSyncJobService service;
    public final JobParameters params;
    public final Context context;
    public CloudSyncJobRunnable(MainActivity.BackgroundCloudSyncJobService service, Context context, String reason, Network network, JobParameters params) {
        this.service = service;
        this.context = context;
        this.reason = reason;
        this.network = network;
        this.params = params;
    }

    @Override
    public void run() {
        try {
            MainActivity.runBackgroundCloudSync(this.context, this.reason, 5000L, this.network);
            if (!MainActivity.inForeground) MainActivity.scheduleBackgroundSync(this.context, true);
        } catch (Throwable ignored) {
        } finally {
            // jobFinished runs in finally and asks for no reschedule, so a failed sync still
            // releases the job.
            try { this.service.jobFinished(this.params, false); } catch (Throwable ignored) {}
        }
    }
}
