/*
 * Static wrappers around the notification, vibration, receiver and service calls that a rest timer
 * uses. It defines two channels, a live countdown at default importance and a completion alert at
 * high importance, with builders bound to the same ids, plus removal of older channel ids. Sound,
 * vibration and light settings can't be changed by the app once a channel is registered, so
 * callers apply them to the returned channel first.
 */
package com.talvifen.journal.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.VibrationEffect;

import com.talvifen.journal.MainActivity;

import java.time.Duration;

public abstract class NotificationHelper {
    public static void enableChannelLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void allowBypassDnd(NotificationChannel channel) {
        channel.setBypassDnd(true);
    }

    public static void showChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void setChannelLockscreenPublic(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static NotificationChannel newLiveTimerChannel() {
        // This id must match the one in newLiveTimerBuilder; a notification posted to an
        // unregistered channel id is not shown.
        String LIVE_TIMER_CHANNEL = "cj_rest_timer_live_v2";
        return new NotificationChannel(
                LIVE_TIMER_CHANNEL,
                "Rest Timer Countdown (Top Tray)",
                NotificationManager.IMPORTANCE_DEFAULT
        );
    }

    public static NotificationChannel newDoneAlertChannel() {
        final String DONE_TIMER_CHANNEL = "cj_rest_timer_done_v3";
        return new NotificationChannel(
                DONE_TIMER_CHANNEL,
                "Rest Timer Complete Alert",
                NotificationManager.IMPORTANCE_HIGH
        );
    }

    public static Notification.Builder newLiveTimerBuilder(Context context) {
        final String LIVE_TIMER_CHANNEL = "cj_rest_timer_live_v2";
        return new Notification.Builder(context, LIVE_TIMER_CHANNEL);
    }

    public static Notification.Builder newDoneTimerBuilder(Context context) {
        // Must match the id in newDoneAlertChannel for the alert to appear with that channel's
        // high importance.
        final String DONE_TIMER_CHANNEL = "cj_rest_timer_done_v3";
        return new Notification.Builder(context, DONE_TIMER_CHANNEL);
    }

    public static Duration maxTimerDuration() {
        return Duration.ofHours(4);
    }

    public static VibrationEffect createVibrationWaveform(long[] timings, int[] amplitudes) {
        // A repeat index of -1 plays the waveform once instead of looping; timings and amplitudes
        // are paired by index and must have equal length.
        return VibrationEffect.createWaveform(timings, amplitudes, -1);
    }

    public static void setLiveChannelDescription(NotificationChannel channel) {
        channel.setDescription("Live rest countdown timer in the top status bar tray while browsing other apps");
    }

    public static void setAlertChannelDescription(NotificationChannel channel) {
        channel.setDescription("High-priority heads-up tray alert and vibration when your rest period finishes");
    }

    public static void disableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void enableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void silenceChannel(NotificationChannel channel) {
        // A null sound removes the channel's sound, so notifications on it post silently.
        channel.setSound(null, null);
    }

    /**
     * These three delete ids that the builders above no longer use; the current ids end in _v2 and
     * _v3.
     */
    public static void deleteLiveChannelLegacy(NotificationManager manager) {
        manager.deleteNotificationChannel("cj_rest_timer_live");
    }

    public static void deleteDoneChannelV1(NotificationManager manager) {
        manager.deleteNotificationChannel("cj_rest_timer_done");
    }

    public static void deleteDoneChannelV2(NotificationManager manager) {
        manager.deleteNotificationChannel("cj_rest_timer_done_v2");
    }

    public static void hideChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void registerScreenStateReceiver(Context context, ScreenStateReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED stops other apps from sending to this receiver, while system
        // broadcasts are still delivered.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
    public static void startForegroundService(MainActivity activity, Intent intent) {
        // A service started this way must call startForeground within the platform's time limit,
        // or the app is stopped.
        activity.startForegroundService(intent);
    }
}
