/*
 * Three actions on MainActivity's static state, chosen by kind. Kind 0 notifies the page that the
 * rest timer finished. Kind 1 ends the upload session once, clearing its flags, keep-screen-on and
 * locks, and stops the upload service. The default kind polls the rest-timer deadline on
 * mainHandler, reposting itself until the deadline passes, when it calls finishRestTimer, or until
 * restTimerActive turns false.
 */
package com.talvifen.journal.internal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.talvifen.journal.MainActivity;
import com.talvifen.journal.MainActivity.VideoUploadService;

// Rest-timer and upload-session runnable working on MainActivity's static state, chosen by kind.
public final class RestTimerTicker implements Runnable {
    public final int kind;

    public RestTimerTicker(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: { // tell the page the rest timer finished
                try {
                    if (MainActivity.activeInstance != null && (MainActivity.activeInstance.webView != null)) {
                        MainActivity.activeInstance.webView.evaluateJavascript(
                                "(function(){ if (window.__onNativeRestTimerFinished) window.__onNativeRestTimerFinished(); })()",
                                null
                        );
                    }
                } catch (Throwable ignored) {}
                break;
            }
            case 1: { // end the upload session and stop the upload service
                // Clearing videoUploadVisible first makes repeat runs return at once, so teardown
                // happens once per session.
                if (!MainActivity.videoUploadVisible) return;
                MainActivity.videoUploadVisible = false;
                MainActivity.videoUploadInProgress = false;
                MainActivity.videoUploadStatus = "";
                try {
                    if (MainActivity.activeInstance != null) MainActivity.activeInstance.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    MainActivity.releaseUploadLocks();
                    if (MainActivity.videoUploadService != null) {
                        // A failing stopForeground does not prevent stopSelf; with no service
                        // instance, the activity stops the service by class instead.
                        try { MainActivity.videoUploadService.stopForeground(Service.STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
                        MainActivity.videoUploadService.stopSelf();
                    } else if (MainActivity.activeInstance != null) {
                        MainActivity.activeInstance.stopService(new Intent(MainActivity.activeInstance, VideoUploadService.class));
                    }
                } catch (Throwable ignored) {}
                break;
            }
            default: { // poll the rest-timer deadline
                // Nothing is reposted once restTimerActive is false, so the poll loop ends.
                if (!MainActivity.restTimerActive) return;
                long nowReal = SystemClock.elapsedRealtime();
                long nowWall = System.currentTimeMillis();
                // Either clock can end the timer: the elapsedRealtime deadline ignores wall-clock
                // changes, and the wall-clock end time is a second trigger. Each is skipped when
                // it is 0 or less.
                boolean due = (MainActivity.restTimerElapsedDeadline > 0L && nowReal >= MainActivity.restTimerElapsedDeadline)
                        || (MainActivity.restTimerEndMs > 0L && nowWall >= MainActivity.restTimerEndMs);
                if (due) {
                    // Prefers the service as the context and falls back to the activity. Both are
                    // reduced to the application context; with neither, the timer is not finished
                    // and the poll stops.
                    Context ctx = null;
                    if (MainActivity.restTimerService != null) ctx = MainActivity.restTimerService;
                    else if (MainActivity.activeInstance != null) ctx = MainActivity.activeInstance;
                    if (ctx != null) ctx = ctx.getApplicationContext();
                    if (ctx != null) MainActivity.finishRestTimer(ctx, MainActivity.restTimerExerciseName);
                } else {
                    long remMs;
                    // Remaining time comes from the elapsed deadline when it is set, otherwise
                    // from the wall-clock end, floored at 0.
                    if (MainActivity.restTimerElapsedDeadline > 0L) remMs = Math.max(0L, MainActivity.restTimerElapsedDeadline - nowReal);
                    else remMs = Math.max(0L, MainActivity.restTimerEndMs - nowWall);
                    // The next poll delay is the remaining time clamped to 40..250 ms. Example:
                    // 1000 ms left gives 250, 100 ms gives 100, and 10 ms gives 40.
                    long next = Math.min(250L, Math.max(40L, remMs));
                    MainActivity.mainHandler.postDelayed(this, next);
                }
                break;
            }
        }
    }
}
