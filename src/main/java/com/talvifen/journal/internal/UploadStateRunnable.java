/*
 * Applies an upload start or stop, reported through a JsBridge, to static upload state on
 * MainActivity, and acts only when MainActivity.isTrustedPage accepts the host activity. A start
 * keeps the screen on, resumes WebView timers, takes the upload locks, re-arms batchWakeTask, and
 * then either refreshes notification 1004 for a running service or starts the upload service. A
 * stop undoes these steps and cancels notification 1004. All work after the state update sits
 * inside a catch-all, so a failure ends run quietly instead of reaching the caller.
 */
package com.talvifen.journal.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.WindowManager;

import com.talvifen.journal.MainActivity;

/**
 * The fields are fixed at construction, and run reads them later, so one instance always applies
 * the same request.
 */
public final class UploadStateRunnable implements Runnable {
    public final JsBridge host;
    public final boolean uploadActive;
    public final String status;

    public UploadStateRunnable(JsBridge host, boolean uploadActive, String status) {
        this.host = host;
        this.uploadActive = uploadActive;
        this.status = status;
    }

    @Override
    public final void run() {
        // This return comes before any write, so a rejected page leaves every upload flag and task
        // as it was.
        if (!MainActivity.isTrustedPage(host.activity)) return;

        // The flags are written before any window or service call, so they match the request even
        // if a later step throws.
        MainActivity.videoUploadVisible = false;
        MainActivity.mainHandler.removeCallbacks(MainActivity.uploadTimeoutTask);
        MainActivity.videoUploadInProgress = this.uploadActive;
        // A null status is stored as "", so the notification text and the intent extra never get
        // null.
        MainActivity.videoUploadStatus = this.status != null ? this.status : "";

        try {
            if (this.uploadActive) {
                // Start: acquire the locks and start the service.
                host.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (host.activity.webView != null) {
                    host.activity.webView.resumeTimers();
                }
                MainActivity.acquireUploadLocks(host.activity.getApplicationContext());

                // Removing before posting keeps at most one pending batchWakeTask, which runs
                // 4000 ms after the latest start.
                MainActivity.mainHandler.removeCallbacks(host.activity.batchWakeTask);
                MainActivity.mainHandler.postDelayed(host.activity.batchWakeTask, 4000);

                // A non-null videoUploadService counts as a running service; notifying with the
                // same id 1004 replaces the notification it already shows.
                if (MainActivity.videoUploadService != null) {
                    // Service already running — update notification only
                    NotificationManager nm = (NotificationManager)
                            host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) {
                        Notification n = MainActivity.buildUploadNotification(host.activity, MainActivity.videoUploadStatus);
                        nm.notify(1004, n);
                    }
                } else {
                    // Start the upload service
                    Intent intent = new Intent(host.activity, MainActivity.VideoUploadService.class);
                    intent.setAction("com.talvifen.journal.ACTION_START_VIDEO_UPLOAD");
                    intent.putExtra("extra_upload_status", MainActivity.videoUploadStatus);

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationHelper.startForegroundService(host.activity, intent);
                        } else {
                            host.activity.startService(intent);
                        }
                    } catch (Throwable ex) {
                        // Fallback: post the upload notification directly
                        NotificationManager nm = (NotificationManager)
                                host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        // This runs only when starting the service threw, and it reuses id 1004 so
                        // the stop path still cancels this notification.
                        if (nm != null) {
                            nm.notify(1004,
                                    MainActivity.buildUploadNotification(host.activity, MainActivity.videoUploadStatus));
                        }
                    }
                }

            } else {
                // Stop: release everything.
                MainActivity.mainHandler.removeCallbacks(host.activity.batchWakeTask);
                host.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                MainActivity.releaseUploadLocks();

                if (MainActivity.videoUploadService != null) {
                    try {
                        // STOP_FOREGROUND_REMOVE also removes the foreground notification. Each
                        // stop step has its own catch so one failure does not skip the rest.
                        MainActivity.videoUploadService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                    } catch (Throwable ignored) {}
                    try {
                        MainActivity.videoUploadService.stopSelf();
                    } catch (Throwable ignored) {}
                }
                try {
                    // This call also runs when videoUploadService is null, so a service that was
                    // started but is not yet stored is still asked to stop.
                    host.activity.stopService(new Intent(host.activity, MainActivity.VideoUploadService.class));
                } catch (Throwable ignored) {}

                NotificationManager nm = (NotificationManager)
                        host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancelling 1004 also removes a notification posted directly by the start
                // fallback, where no service owned it.
                if (nm != null) nm.cancel(1004);
            }
        } catch (Throwable ignored) {}
    }
}
