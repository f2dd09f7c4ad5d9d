/*
 * Static wrappers that mark a notification builder for immediate foreground-service display and a
 * job builder as expedited.
 */
package com.talvifen.journal.internal;

import android.app.Notification;
import android.app.job.JobInfo;

public abstract class ForegroundServiceHelper {
    public static void setServiceBehaviorImmediate(Notification.Builder builder) {
        // FOREGROUND_SERVICE_IMMEDIATE shows the notification without the usual delay.
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

    /**
     * Returns the builder that setExpedited hands back, so calls can be chained.
     */
    public static JobInfo.Builder setExpeditedJob(JobInfo.Builder builder) {
        return builder.setExpedited(true);
    }
}
