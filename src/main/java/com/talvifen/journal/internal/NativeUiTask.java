/*
 * Runs one of three UI actions chosen by mode, each only when MainActivity.isTrustedPage accepts
 * the bridge's activity. Mode 0 decides which of body and subject is the share label and which is
 * the content, then copies the content to the clipboard and opens a share chooser. Mode 1 copies
 * body to the clipboard under subject. Every other mode renames the running rest timer. Under the
 * MainActivity.class lock it persists the new name, re-posts notification 1001 and reschedules the
 * alarms.
 */
package com.talvifen.journal.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talvifen.journal.MainActivity;

public final class NativeUiTask implements Runnable {
    public final int mode;
    public final JsBridge host;
    public final String body;
    public final String subject;

    public NativeUiTask(int mode, JsBridge host, String body, String subject) {
        this.mode = mode;
        this.host = host;
        this.body = body;
        this.subject = subject;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                if (MainActivity.isTrustedPage(host.activity)) {
                String text = body;
                String label = subject;
                if (text == null) {
                    text = "";
                }
                if (label == null) {
                    label = "";
                }
                // The subject is the label if it equals the export title, or if the body looks
                // like content (multi-line, over 160 chars, or starting with a "Date,Exercise,"
                // CSV header) while the subject is a non-empty single line of at most 160 chars.
                // Otherwise the roles swap. For example, body "Share" with a multi-line subject
                // makes "Share" the label and the subject the content.
                boolean labelIsAction = "TalviFen Workout Export".equals(label)
                        || ((text.contains("\n") || text.length() > 160 || text.startsWith("Date,Exercise,"))
                                && !label.contains("\n") && label.length() > 0 && label.length() <= 160);
                String actionLabel = labelIsAction ? label : text;
                String content = labelIsAction ? text : label;
                // The label is limited to 160 chars by truncateText, with a fallback label.
                String actionText = MainActivity.truncateText(160, actionLabel, "Share AI Coach Prompt");
                String shareContent = content;
                // The content is cut to 524,288 chars, and the same cut text goes to both the
                // clipboard and the share intent.
                int clipboardLimit = 512 * 1024;
                if (shareContent.length() > clipboardLimit) {
                    shareContent = shareContent.substring(0, clipboardLimit);
                }
                MainActivity.copyToClipboard(host.activity, actionText, shareContent);
                // If the chooser cannot start, the exception is swallowed; the clipboard copy has
                // already been made.
                try {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, actionText);
                    share.putExtra(Intent.EXTRA_TEXT, shareContent);
                    host.activity.startActivity(Intent.createChooser(share, actionText));
                } catch (Exception ignored) {
                }
                }
                return;
            case 1:
                if (MainActivity.isTrustedPage(host.activity)) {
                    // Copies body and subject as given, with no swapping or truncation.
                    MainActivity.copyToClipboard(host.activity, subject, body);
                }
                return;
            default:
                if (MainActivity.isTrustedPage(host.activity)) {
                    Context ctx = host.activity;
                    // The same lock BackgroundStopTask holds while stopping the timer, so a rename
                    // cannot interleave with a stop.
                    synchronized (MainActivity.class) {
                        if (ctx == null) { return; }
                        Context appContext = ctx.getApplicationContext();
                        long now = System.currentTimeMillis();
                        // An inactive timer or a timer whose end time has passed is left
                        // unchanged.
                        if (!MainActivity.restTimerActive) {
                            return;
                        }
                        if (MainActivity.restTimerEndMs <= now) {
                            return;
                        }
                        // body becomes the new name, cut to 80 chars with "" as the default.
                        MainActivity.restTimerExerciseName = MainActivity.truncateText(80, body, "");
                        MainActivity.persistRestTimerState(appContext, true, MainActivity.restTimerEndMs, MainActivity.restTimerTotalSec, MainActivity.restTimerExerciseName);
                        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (nm != null) {
                            Notification n = MainActivity.buildRestTimerNotification(appContext, MainActivity.restTimerEndMs, MainActivity.restTimerExerciseName);
                            // Posting under 1001 replaces the existing rest-timer notification;
                            // BackgroundStopTask cancels the same ID.
                            nm.notify(1001, n);
                        }
                        // The alarms are rescheduled with the same end times but the new name.
                        MainActivity.scheduleRestAlarms(appContext, MainActivity.restTimerEndMs, MainActivity.restTimerElapsedDeadline, MainActivity.restTimerExerciseName);
                    }
                }
        }
    }
}
