package com.talvifen.journal.internal;

import android.app.Notification;
import android.app.job.JobInfo;

public abstract class ForegroundServiceHelper {
    public static void setServiceBehaviorImmediate(Notification.Builder builder) {
        // 1 is Notification.FOREGROUND_SERVICE_IMMEDIATE, which shows the notification without the
        // usual delay.
        int FOREGROUND_SERVICE_IMMEDIATE = 1;
        builder.setForegroundServiceBehavior(FOREGROUND_SERVICE_IMMEDIATE);
    }

    public static JobInfo.Builder setExpeditedJob(JobInfo.Builder builder) {
        return builder.setExpedited(true);
    }
}
