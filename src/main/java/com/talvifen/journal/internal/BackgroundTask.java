/*
 * Runs one of five jobs, chosen by mode. The five fields are reused with different types for each
 * mode and cast back in run(). Mode 0 runs a background cloud sync for a broadcast and then
 * finishes its pending result. Modes 1 and 2 push upload progress to the page every 3 s until a
 * shared AtomicBoolean is cleared; mode 1 reports for an UploadTarget and mode 2 for a
 * MultipartUploadTask. Mode 3 copies a prompt to the clipboard and opens an email. Any other mode,
 * set to 4 by the first constructor, may store active calories and then runs the owner Runnable.
 */
package com.talvifen.journal.internal;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.talvifen.journal.MainActivity;
import com.talvifen.journal.MainActivity.HealthConnectApi34Helper;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Serializable payload;
    public final Object value;
    public final Object extra;
    /**
     * Health-metrics job: flags, totals and activeCalories are shared arrays, and the
     * HealthMetricsReader runs after the calorie total is filled in.
     */
    public BackgroundTask(int[] flags, long[] totals, double[] activeCalories, HealthMetricsReader task) {
        mode = 4;
        value = flags;
        payload = totals;
        extra = activeCalories;
        owner = task;
    }

    public BackgroundTask(Object owner, Object value, Serializable payload, Object extra, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Email job: the recipient is stored in payload, the subject in value and the body in extra.
     */
    public BackgroundTask(JsBridge bridge, String to, String subject, String body) {
        mode = 3;
        owner = bridge;
        payload = to;
        value = subject;
        extra = body;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
        try {
        // The reason tag carries the broadcast text from payload, for example "broadcast:" plus
        // the action. The context comes from value.
        MainActivity.runBackgroundCloudSync((Context) value, "broadcast:" + payload, 8000L, null);
        // The second argument is true only while the activity is not in the foreground.
        MainActivity.scheduleBackgroundSync((Context) value, !MainActivity.inForeground);
        } catch (Throwable ignored) {}
        // finish() has its own try block, so the pending result is still finished after the sync
        // or scheduling throws.
        try { ((BroadcastReceiver.PendingResult) extra).finish(); } catch (Throwable ignored) {}
        return;
    case 1:
        // Reports upload progress every 3 s while the running flag is set.
        if (!((AtomicBoolean) value).get()) return;
        try {
        if (MainActivity.activeInstance != null && MainActivity.activeInstance.webView != null) {
        // JSONObject.quote turns the request id into a JavaScript string literal, so quotes in it
        // cannot break the script. The two AtomicLong counters are read fresh on each tick.
        String id = JSONObject.quote(((UploadTarget) owner).requestId);
        MainActivity.activeInstance.webView.evaluateJavascript(
        "(function(){ if (window.__onNativeS3UploadProgress) window.__onNativeS3UploadProgress(" + id + "," + ((AtomicLong) payload).get() + "," + ((AtomicLong) extra).get() + "); })()",
        null
        );
        }
        } catch (Throwable ignored) {}
        // The flag is checked again after reporting. Once it is cleared, no further tick is posted
        // and the loop ends.
        if (((AtomicBoolean) value).get()) MainActivity.mainHandler.postDelayed(this, 3000L);
        return;
    case 2:
        // Same progress loop as mode 1, but the request id comes from a MultipartUploadTask.
        if (!((AtomicBoolean) value).get()) return;
        try {
        if (MainActivity.activeInstance != null && MainActivity.activeInstance.webView != null) {
        String id = JSONObject.quote(((MultipartUploadTask) owner).requestId);
        MainActivity.activeInstance.webView.evaluateJavascript(
        "(function(){ if (window.__onNativeS3UploadProgress) window.__onNativeS3UploadProgress(" + id + "," + ((AtomicLong) payload).get() + "," + ((AtomicLong) extra).get() + "); })()",
        null
        );
        }
        } catch (Throwable ignored) {}
        if (((AtomicBoolean) value).get()) MainActivity.mainHandler.postDelayed(this, 3000L);
        return;
    case 3: {
        JsBridge bridge = (JsBridge) owner;
        // Nothing happens unless the activity's page passes isTrustedPage.
        if (!MainActivity.isTrustedPage(bridge.activity)) return;
        String to = payload == null ? "" : ((String) payload).trim();
        if (!to.contains("@") || to.length() > 160) to = "";
        String subject = MainActivity.truncateText(160, (String) value, "Examplefit AI Coach Setup Prompt");
        String body = (String) extra;
        if (body == null) body = "";
        // The body is capped at 524,288 characters.
        if (body.length() > 512 * 1024) body = body.substring(0, 512 * 1024);
        // The body goes to the clipboard before any email app is tried, so the text is still
        // available if both intents fail.
        MainActivity.copyToClipboard(bridge.activity, subject, body);
        try {
        // Each part is Uri-encoded, so spaces, '&' or '?' in the subject or body cannot split the
        // mailto query.
        String mailto = "mailto:" + android.net.Uri.encode(to)
        + "?subject=" + android.net.Uri.encode(subject)
        + "&body=" + android.net.Uri.encode(body);
        android.content.Intent email = new android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse(mailto));
        if (!to.isEmpty()) email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
        email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        email.putExtra(android.content.Intent.EXTRA_TEXT, body);
        bridge.activity.startActivity(email);
        } catch (Exception ignored) {
        // If ACTION_SENDTO cannot start, a generic ACTION_SEND of type message/rfc822 is offered
        // through a chooser instead.
        try {
        android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
        share.setType("message/rfc822");
        if (!to.isEmpty()) share.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
        share.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        share.putExtra(android.content.Intent.EXTRA_TEXT, body);
        bridge.activity.startActivity(android.content.Intent.createChooser(share, "Email Prompt to Computer"));
        } catch (Exception ignored2) {}
        }
        return;
    }
    default:
        // Active calories are stored only when flags[0] is positive. They are rounded and floored
        // at zero, so 312.6 becomes 313 and -4.2 becomes 0. The owner runs in either case.
        if (((int[]) value)[0] > 0) {
            ((long[]) payload)[2] = Math.max(0, Math.round(((double[]) extra)[0]));
            HealthConnectApi34Helper.sLastExternalActiveCaloriesKcal = ((long[]) payload)[2];
        }
        ((Runnable) owner).run();
        return;
    }
    }
}
