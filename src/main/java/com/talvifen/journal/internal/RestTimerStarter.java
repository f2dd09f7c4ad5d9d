/*
 * Carries a rest-timer request from the page bridge to the UI thread. There run records the timer
 * in MainActivity, then starts the rest timer service with the same duration and end time.
 */
package com.talvifen.journal.internal;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talvifen.journal.MainActivity;

// Runs JsBridge.startRestTimer on the UI thread: clamps to 1..7200 seconds, computes the end time and starts the rest timer service.
public final class RestTimerStarter implements Runnable {
    public final JsBridge owner;
    public final int seconds;
    public final String exerciseName;

    public RestTimerStarter(int secs, JsBridge bridge, String exercise, String summary) {
        this.owner = bridge;
        this.seconds = secs;
        this.exerciseName = exercise;
    }

    @Override
    public final void run() {
        // The page check is done here because JsBridge posts this task without checking first.
        if (!MainActivity.isTrustedPage(owner.activity)) {
            return;
        }
        MainActivity activity = owner.activity;
        // Ask for notification permission on Android 13+
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                if (activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") !=
                        PackageManager.PERMISSION_GRANTED) {
                    // The request does not wait for an answer, so the timer starts whether or not
                    // notifications are allowed.
                    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 101);
                }
            } catch (Throwable ignored) {
                // ignore
            }
        }
        // For example, 0 becomes 1, 9000 becomes 7200 and 90 stays 90.
        int secs = Math.max(1, Math.min(this.seconds, 7200));
        // The end time is wall-clock milliseconds, so 90 seconds adds 90000 to the current time.
        long endTime = System.currentTimeMillis() + (secs * 1000L);
        MainActivity.startRestTimer(activity, secs, endTime, this.exerciseName);
        Intent intent = new Intent(activity, MainActivity.RestTimerService.class);
        intent.setAction("com.talvifen.journal.ACTION_START_REST_TIMER");
        intent.putExtra("extra_seconds", secs);
        intent.putExtra("extra_end_time_ms", endTime);
        intent.putExtra("extra_exercise_name", this.exerciseName);
        intent.putExtra("extra_next_set_summary", "");
        try {
            // From API 26 the service is started through NotificationHelper. If that throws, a
            // plain startService is tried once, and a second failure is ignored.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationHelper.startForegroundService(activity, intent);
            } else {
                activity.startService(intent);
            }
        } catch (Throwable startError) {
            try {
                activity.startService(intent);
            } catch (Throwable ignored) {
            }
        }
    }

}
