package com.talvifen.journal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.talvifen.journal.internal.JsBridge;
import com.talvifen.journal.stubs.HealthConnectStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Starts the app as StartApp does and reads what reaches the page. */
public final class TestApp {
    public static final String PAGE = "file:///android_asset/www/index.html";

    /** The controller of the last started activity, to move it through its lifecycle. */
    public static ActivityController<MainActivity> controller;

    private TestApp() {}

    /** The app started with this launch intent, its page reported ready. */
    public static MainActivity start(Intent launch) {
        HealthConnectStore.install();
        RecordingWebView.scripts.clear();
        MainActivity.HealthConnectApi34Helper.sLastReadMetricsMs = 0L;
        MainActivity.HealthConnectApi34Helper.sIsReadingMetrics.set(false);
        MainActivity.HealthConnectApi34Helper.sDeduplicateWatchWorkouts = true;
        // The app's static state outlives a test in the same JVM, as it outlives an activity.
        MainActivity.cachedSyncState = null;
        MainActivity.videoUploadInProgress = false;
        MainActivity.pendingUploadResults.clear();
        MainActivity.receiversRegistered.set(false);
        MainActivity.restTimerActive = false;
        // Notifications allowed, so onCreate leaves no permission request open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        activity.webView.getWebViewClient().onPageFinished(activity.webView, PAGE);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static JsBridge bridge(MainActivity activity) {
        return (JsBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidBridge");
    }

    /** The string a callback received as its argument, from the argument's JavaScript literal. */
    public static String string(String literal) {
        try {
            return new org.json.JSONArray("[" + literal + "]").getString(0);
        } catch (org.json.JSONException e) {
            throw new AssertionError(literal, e);
        }
    }

    /** The argument text of the first call of window.function that reaches the page within 10 s. */
    public static String awaitJs(String function) {
        await(() -> findJs(function) != null, "no " + function);
        return findJs(function);
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void await(BooleanSupplier condition, String failure) {
        long deadline = System.currentTimeMillis() + 10000L;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail(failure + " in " + RecordingWebView.scripts);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The argument text of the first call of window.function so far, or null. */
    public static String findJs(String function) {
        String call = "window." + function + "(";
        synchronized (RecordingWebView.scripts) {
            for (String script : RecordingWebView.scripts) {
                int at = script.indexOf(call);
                if (at >= 0) return script.substring(at + call.length(), script.lastIndexOf("); })()"));
            }
        }
        return null;
    }
}
