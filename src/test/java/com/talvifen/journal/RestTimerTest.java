/*
 * Drives the rest timer through the JsBridge that the page uses and checks the effects in
 * Robolectric's shadows: the started service and its seconds extra, notification 1001 with the
 * running title, an alarm aimed at RestAlarmReceiver, the static MainActivity.restTimerActive
 * flag, and notification 1002 with the finished title plus the page callback. Each test gets a
 * fresh activity from TestApp.start, which also resets the static timer flag. Most bridge calls
 * are followed by idling the main looper, so that posted work has run before anything is asserted.
 */
package com.talvifen.journal;

import static com.talvifen.journal.TestApp.awaitJs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.talvifen.journal.internal.JsBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RestTimerTest {
    /**
     * Both are replaced before every test by setUp, so no test sees another test's activity or
     * bridge.
     */
    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void setUp() {
        activity = TestApp.start();
        bridge = TestApp.bridge(activity);
    }

    /**
     * Reads the posted notification with this id from the shadow NotificationManager. The tests
     * rely on it returning null when nothing with that id is showing.
     */
    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /**
     * Throws NullPointerException if no notification with this id is posted, so use
     * notification(id) for absence checks.
     */
    private String title(int id) {
        return notification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Scans every scheduled alarm and returns the first whose PendingIntent targets a class name
     * ending in RestAlarmReceiver. Alarms without a PendingIntent have a null operation and are
     * skipped. Returns null when no such alarm is left.
     */
    private ShadowAlarmManager.ScheduledAlarm restAlarmBroadcast() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith("RestAlarmReceiver")) return alarm;
        }
        return null;
    }

    /**
     * awaitJs idles the looper for up to 10 s of real time until the page callback appears. Only
     * then are the cleared flag, the removed notification 1001 and the finished title on 1002
     * checked.
     */
    private void assertFinished(String name) {
        awaitJs("__onNativeRestTimerFinished");
        assertFalse(MainActivity.restTimerActive);
        assertNull(notification(1001));
        assertEquals("\ud83d\udd14 Rest Complete! \u00b7 " + name, title(1002));
    }

    @Test
    public void restTimerRunsItsCourseAndFinishes() {
        bridge.startRestTimer(90, "Bench Press", "");
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(MainActivity.RestTimerService.class.getName(), service.getComponent().getClassName());
        assertEquals(90, service.getIntExtra("extra_seconds", 0));
        assertEquals("\u23f1 Rest \u00b7 Bench Press", title(1001));
        assertNotNull(restAlarmBroadcast());
        assertTrue(MainActivity.restTimerActive);

        // Advancing 91 s, one second past the 90 s requested, lets the timer's delayed work run to
        // completion.
        ShadowLooper.idleMainLooper(91, TimeUnit.SECONDS);
        assertFinished("Bench Press");
        // Finishing also starts the default vibrator, which only the natural-expiry path checks.
        Vibrator vibrator = ((VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void aliasStartsTheSameTimerAndStopClearsEverything() {
        bridge.startSystemRestTimer(60, "Squat", "");
        ShadowLooper.idleMainLooper();
        assertEquals("\u23f1 Rest \u00b7 Squat", title(1001));

        // The cancel alias must undo everything the start alias set up: the flag, the running
        // notification and the alarm.
        bridge.cancelSystemRestTimer();
        ShadowLooper.idleMainLooper();
        assertFalse(MainActivity.restTimerActive);
        assertNull(notification(1001));
        assertNull(restAlarmBroadcast());
        // Advancing past the 60 s duration after cancelling shows that nothing scheduled fires
        // later. findJs checks the recorded scripts once, without waiting.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertNull(notification(1002));
        assertNull(TestApp.findJs("__onNativeRestTimerFinished"));
    }

    @Test
    public void metadataUpdateRenamesTheRunningTimer() {
        bridge.startRestTimer(60, "Squat", "");
        ShadowLooper.idleMainLooper();
        // The rename must reach both the visible notification title and the static name field
        // while the timer keeps running.
        bridge.updateRestTimerMetadata("Front Squat", "");
        ShadowLooper.idleMainLooper();
        assertEquals("\u23f1 Rest \u00b7 Front Squat", title(1001));
        assertEquals("Front Squat", MainActivity.restTimerExerciseName);
    }

    @Test
    public void completeIfDueFinishesTheTimer() {
        bridge.startRestTimer(30, "Deadlift", "");
        ShadowLooper.idleMainLooper();
        // No looper time is advanced before this call, yet the timer must finish through it alone.
        bridge.completeRestTimerIfDue();
        assertFinished("Deadlift");
    }

    @Test
    public void alarmBroadcastFinishesTheTimerWithoutTheTick() {
        bridge.startRestTimer(45, "Row", "");
        ShadowLooper.idleMainLooper();
        // The process was recreated: no tick runs, only the alarm is left.
        MainActivity.mainHandler.removeCallbacks(MainActivity.restTimerTickTask);
        // Fires the alarm's PendingIntent directly, so the receiver path by itself has to finish
        // the timer. restAlarmBroadcast must be non-null here.
        alarms().fireAlarm(restAlarmBroadcast());
        assertFinished("Row");
    }

    @Test
    public void secondsAreClampedToOneThroughTwoHours() {
        // 99999 must clamp to 7200 and 0 to 1. Each start launches a service, and
        // getNextStartedService consumes them in order, so the second read sees the second start.
        bridge.startRestTimer(99999, "Long", "");
        ShadowLooper.idleMainLooper();
        assertEquals(7200, shadowOf(activity).getNextStartedService().getIntExtra("extra_seconds", 0));
        bridge.startRestTimer(0, "Short", "");
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(activity).getNextStartedService().getIntExtra("extra_seconds", 0));
    }
}
