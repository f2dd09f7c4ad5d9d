package com.talvifen.journal;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.net.Network;
import android.os.Build;

import com.talvifen.journal.internal.CloudSyncJobRunnable;

// JobService that hands the cloud sync over to the background executor.
public class MainActivity$BackgroundCloudSyncJobService extends JobService {
    /**
     * Returning true tells the scheduler the work continues after this method returns. Returning
     * false ends the job at once, and that happens only if the task could not be queued.
     */
    @Override public boolean onStartJob(final JobParameters params) {
        final Context ctx = getApplicationContext();
        final int jobId = params != null ? params.getJobId() : 0;
        // Any job id other than 4101 or 4103 counts as a one-shot run. A null params gives id 0,
        // which also counts as one-shot.
        final String trigger = jobId == 4101 ? "job_periodic"
                : jobId == 4103 ? "job_expedited" : "job_oneshot";
        Network net = null;
        // getNetwork exists from API 28. Below that, or if the call throws, net stays null.
        if (params != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try { net = params.getNetwork(); } catch (Throwable ignored) {}
        }
        try {
            MainActivity.registerSystemReceivers(ctx);
            MainActivity.backgroundExecutor.execute(new CloudSyncJobRunnable(this, ctx, trigger, net, params));
            return true;
        } catch (Throwable tt) {
            return false;
        }
    }
    /**
     * Returning true asks the scheduler to reschedule the stopped job.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
