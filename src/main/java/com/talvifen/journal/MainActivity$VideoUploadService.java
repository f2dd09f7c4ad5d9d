package com.talvifen.journal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.talvifen.journal.internal.BridgeTask;
import com.talvifen.journal.internal.ServiceHelpers;

// Foreground Service dedicato alle notifiche di upload video S3.
public class MainActivity$VideoUploadService extends Service {
    @Override public final void onCreate() {
        super.onCreate();
        MainActivity.videoUploadService = this;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        MainActivity.videoUploadService = this;
        final String action = intent != null ? intent.getAction() : null;
        // The stop action removes notification 1004 and stops the service. Unlike finishUpload, it
        // leaves videoUploadInProgress unchanged.
        if ("com.talvifen.journal.ACTION_STOP_VIDEO_UPLOAD".equals(action)) {
            try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
            try {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(1004);
            } catch (Throwable ignored) {}
            stopSelf();
            return START_NOT_STICKY;
        }

        // A missing status extra falls back to the last static status. This also covers a sticky
        // restart, which delivers a null intent.
        String inputStatus = intent != null && intent.getStringExtra("extra_upload_status") != null
                ? intent.getStringExtra("extra_upload_status")
                : MainActivity.videoUploadStatus;
        Notification notification = MainActivity.buildUploadNotification(
            this,
            inputStatus
        );
        try {
            // Both paths show notification id 1004, the id that the stop action and finishUpload
            // cancel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceHelpers.startUploadForeground(this, notification);
            } else {
                startForeground(1004, notification);
            }
        } catch (Throwable ignored) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(1004, notification);
            } catch (Throwable ignored2) {}
        }
        return START_STICKY;
    }

    /**
     * Both timeout overloads end the upload the same way when the system times out this foreground
     * service.
     */
    @Override public void onTimeout(int startId) {
        finishUpload(startId);
    }

    @Override public void onTimeout(int startId, int fgsType) {
        finishUpload(startId);
    }

    /**
     * The in-progress flag is cleared before cleanup. stopSelf(startId) stops the service only if
     * no newer start request has arrived since.
     */
    public final void finishUpload(int startId) {
        MainActivity.videoUploadInProgress = false;
        // Pulisce notifica e foreground service.
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(1004);
        } catch (Throwable ignored) {}
        MainActivity.mainHandler.post(new BridgeTask(this, 3));
        stopSelf(startId);
    }

    @Override public void onDestroy() {
        if (MainActivity.videoUploadService == this) MainActivity.videoUploadService = null;
        super.onDestroy();
    }
}
