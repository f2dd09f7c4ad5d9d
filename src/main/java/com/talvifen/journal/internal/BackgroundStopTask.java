/*
 * Runs one of three actions chosen by mode, each only when MainActivity.isTrustedPage accepts the
 * bridge's activity. Mode 0 reads health metrics on API 34 and above, mode 1 finishes a rest timer
 * that is still active, and every other mode stops the rest timer entirely. The stop branch resets
 * MainActivity's static timer fields, alarms, persisted state, service, notifications and wake
 * lock while holding the MainActivity.class lock, the same lock NativeUiTask uses when it updates
 * the timer.
 */
package com.talvifen.journal.internal;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talvifen.journal.MainActivity;

public final class BackgroundStopTask implements Runnable {
    /**
     * Selects the branch in run: 0 reads health metrics, 1 finishes the timer, and any other value
     * stops it.
     */
    public final int mode;
    public final JsBridge host;

    public BackgroundStopTask(JsBridge host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                if (MainActivity.isTrustedPage(host.activity) && Build.VERSION.SDK_INT >= 34) {
                    MainActivity.HealthConnectApi34Helper.sLastReadMetricsMs = 0;
                    MainActivity.HealthConnectApi34Helper.readHealthMetricsFromHealthConnect(host.activity);
                }
                return;
            case 1:
                // The restTimerActive check makes a late finish request do nothing once the timer
                // has already ended or been stopped.
                if (MainActivity.isTrustedPage(host.activity) && MainActivity.restTimerActive) {
                    MainActivity.finishRestTimer(host.activity, MainActivity.restTimerExerciseName);
                }
                return;
            default:
                if (MainActivity.isTrustedPage(host.activity)) {
                    Context ctx = host.activity;
                    synchronized (MainActivity.class) {
                        // host.activity can be null here, and in that case nothing is cleared.
                        if (ctx == null) { return; }
                        Context appContext = ctx.getApplicationContext();
                        // The active flag and both deadlines are cleared first, so NativeUiTask,
                        // which returns when restTimerActive is false under the same lock, cannot
                        // re-post the notification afterwards.
                        MainActivity.restTimerActive = false;
                        MainActivity.restTimerEndMs = 0L;
                        MainActivity.restTimerElapsedDeadline = 0L;
                        MainActivity.mainHandler.removeCallbacks(MainActivity.restTimerTickTask);
                        MainActivity.cancelRestAlarms(appContext);
                        // The saved state is marked inactive with end time 0, but it keeps the
                        // total seconds and the exercise name.
                        MainActivity.persistRestTimerState(appContext, false, 0L, MainActivity.restTimerTotalSec, MainActivity.restTimerExerciseName);
                        // A live service cancels its own notification and stops itself; otherwise
                        // it is stopped by intent. Errors are swallowed so the notification and
                        // wake-lock cleanup below still run.
                        try {
                            if (MainActivity.restTimerService != null) {
                                MainActivity.restTimerService.cancelNotification();
                                MainActivity.restTimerService.stopSelf();
                            } else {
                                Intent stopIntent = new Intent(appContext, MainActivity.RestTimerService.class);
                                appContext.stopService(stopIntent);
                            }
                        } catch (Throwable ignored) {
                        }
                        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (nm != null) {
                            // 1001 is the ID under which NativeUiTask posts the rest-timer
                            // notification.
                            nm.cancel(1001);
                            nm.cancel(1002);
                        }
                        try {
                            // The isHeld check avoids releasing a wake lock that is not currently
                            // held.
                            if (MainActivity.restTimerWakeLock != null && MainActivity.restTimerWakeLock.isHeld()) {
                                MainActivity.restTimerWakeLock.release();
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
        }
    }
}
