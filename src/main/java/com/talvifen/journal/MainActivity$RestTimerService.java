package com.talvifen.journal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.talvifen.journal.internal.ServiceHelpers;

// Foreground Service dedicato al timer di recupero.
public class MainActivity$RestTimerService extends Service {
    @Override public final void onCreate() {
        super.onCreate();
        // The static reference is set again in onStartCommand. onDestroy clears it only while it
        // still points at this instance.
        MainActivity.restTimerService = this;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        MainActivity.restTimerService = this;
        final String action = intent != null ? intent.getAction() : null;
        if ("com.talvifen.journal.ACTION_STOP_REST_TIMER".equals(action)) {
            cancelNotification();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Intent extras take priority. The static timer fields are used only when an extra is
        // absent.
        int totalSec = intent != null ? intent.getIntExtra("extra_seconds", MainActivity.restTimerTotalSec) : MainActivity.restTimerTotalSec;
        long endMs = intent != null ? intent.getLongExtra("extra_end_time_ms", MainActivity.restTimerEndMs) : MainActivity.restTimerEndMs;
        String exerciseName = intent != null && intent.getStringExtra("extra_exercise_name") != null
                ? intent.getStringExtra("extra_exercise_name")
                : MainActivity.restTimerExerciseName;

        // A running timer overrides both the intent and the stored values, so repeated start
        // commands never reset its countdown.
        if (MainActivity.restTimerActive) {
            totalSec = MainActivity.restTimerTotalSec;
            endMs = MainActivity.restTimerEndMs;
            exerciseName = MainActivity.restTimerExerciseName;
        } else {
            // Ripristina nome esercizio e scadenza dalle SharedPreferences.
            try {
                SharedPreferences p = getApplicationContext().getSharedPreferences("ck_rest_timer_prefs", MODE_PRIVATE);
                if (p.contains("exercise_name")) exerciseName = p.getString("exercise_name", exerciseName);
                // The stored deadline is used only when timer_active is set and end_time_ms is
                // positive. Only then does total_sec replace totalSec.
                if (p.getBoolean("timer_active", false)) {
                    long persistedEnd = p.getLong("end_time_ms", 0L);
                    if (persistedEnd > 0) {
                        endMs = persistedEnd;
                        try { totalSec = p.getInt("total_sec", totalSec); } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}
        }

        // Scadenza già passata: chiude subito il timer.
        if (intent != null
                && intent.hasExtra("extra_end_time_ms")
                && endMs > 0
                && endMs <= System.currentTimeMillis()) {
            // This branch runs only when the intent itself carries an already expired deadline.
            // The service still enters the foreground before finishing, as a service started with
            // startForegroundService must do.
            try {
                int safeTotalForForeground = Math.max(1, totalSec);
                Notification pendingFinish = MainActivity.buildRestNotification(this, endMs, exerciseName);
                if (Build.VERSION.SDK_INT >= 34) {
                    ServiceHelpers.startRestTimerForeground(this, pendingFinish);
                } else {
                    startForeground(1001, pendingFinish);
                }
            } catch (Throwable ignored) {}
            MainActivity.finishRestTimer(getApplicationContext(), exerciseName);
            cancelNotification();
            stopSelf();
            return START_NOT_STICKY;
        }

        // A past deadline reaching this point restarts a full countdown from now, with at least 1
        // s. For example, totalSec 90 gives now + 90000 ms.
        if (endMs <= System.currentTimeMillis()) {
            endMs = System.currentTimeMillis() + Math.max(1, totalSec) * 1000L;
        }
        int initialRemaining = Math.max(1, (int) Math.ceil((endMs - System.currentTimeMillis()) / 1000.0));

        Notification notification = MainActivity.buildRestNotification(this, endMs, exerciseName);
        try {
            // Both branches use notification id 1001, the same id that cancelNotification removes.
            if (Build.VERSION.SDK_INT >= 34) {
                ServiceHelpers.startRestTimerForeground(this, notification);
            } else {
                startForeground(1001, notification);
            }
        } catch (Throwable fgError) {
            // Fallback: pubblica la notifica senza promozione a foreground.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(1001, notification);
        }

        // startRestTimer is called only when no timer is active, so a running timer keeps its
        // original values.
        if (!MainActivity.restTimerActive) {
            MainActivity.startRestTimer(this, totalSec, endMs, exerciseName);
        }
        // After a process kill, the last intent is redelivered, so its extras are available again.
        return START_REDELIVER_INTENT;
    }

    @Override public void onDestroy() {
        if (MainActivity.restTimerService == this) MainActivity.restTimerService = null;
        super.onDestroy();
    }

    /**
     * The notification is also cancelled by id, which covers the fallback path where it was posted
     * without foreground promotion.
     */
    public final void cancelNotification() {
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(1001);
        } catch (Throwable ignored) {}
    }
}
