/*
 * Delivers native results to page JavaScript on the WebView, with the job chosen by mode. Each
 * script checks that the window function exists, so a page without that handler is left untouched.
 * Modes 3 and 4 report upload completion for the two upload types, mode 1 passes a deep link, and
 * mode 2 replays cached cloud-sync state. Any other mode forwards workout text to Health Connect.
 */
package com.talvifen.journal.internal;

import android.content.Context;
import android.os.Build;

import com.talvifen.journal.MainActivity;
import com.talvifen.journal.MainActivity.HealthConnectApi34Helper;

import org.json.JSONObject;

public final class JsCallbackTask implements Runnable {
    public final int mode;
    public final Object target;
    public final String text;
    public JsCallbackTask(Object target, String text, int mode) {
        this.mode = mode;
        this.target = target;
        this.text = text;
    }

    /**
     * The payload is stored in target and inserted into the script unquoted, so it must already be
     * a valid JavaScript expression such as JSON.
     */
    public JsCallbackTask(String callbackName, String payload) {
        mode = 0;
        this.text = callbackName;
        this.target = payload;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
        try {
        if (MainActivity.activeInstance == null || MainActivity.activeInstance.webView == null) return;
        // For example, text "__onX" and target {"a":1} give "(function(){ if (window.__onX)
        // window.__onX({"a":1}); })()".
        String js = "(function(){ if (window." + text + ") window." + text + "(" + target + "); })()";
        MainActivity.activeInstance.webView.evaluateJavascript(js, null);
        } catch (Throwable ignored) {
        }
        return;
    case 1: {
        MainActivity activity = (MainActivity) target;
        try {
        if (activity.webView != null) {
        // Unlike mode 0, the deep link is quoted, so the page receives it as a string.
        String quoted = JSONObject.quote(text);
        activity.webView.evaluateJavascript(
        "(function(){ if (window.__onTalviFenDeepLink) window.__onTalviFenDeepLink(" + quoted + "); })()",
        null
        );
        }
        } catch (Throwable ignored) {
        }
        return;
    }
    case 2: {
        Context appContext = (Context) target;
        String cached = MainActivity.readCachedSyncState(appContext);
        // Cached state of two characters or fewer, such as "{}", is not delivered.
        if (cached != null && cached.length() > 2) MainActivity.deliverCloudSyncState(cached);
        return;
    }
    case 3:
        try {
        if (MainActivity.activeInstance == null || MainActivity.activeInstance.webView == null) return;
        String id = JSONObject.quote(((UploadTarget) target).requestId);
        // The result is quoted, so the page receives a JSON string, not a parsed object.
        String resultJs = JSONObject.quote(text);
        MainActivity.activeInstance.webView.evaluateJavascript("(function(){ if (window.__onNativeS3UploadComplete) window.__onNativeS3UploadComplete(" + id + "," + resultJs + "); })()", null);
        } catch (Throwable ignored) {}
        return;
    case 4:
        try {
        if (MainActivity.activeInstance == null || MainActivity.activeInstance.webView == null) return;
        String id = JSONObject.quote(((MultipartUploadTask) target).requestId);
        String resultJs = JSONObject.quote(text);
        MainActivity.activeInstance.webView.evaluateJavascript("(function(){ if (window.__onNativeS3UploadComplete) window.__onNativeS3UploadComplete(" + id + "," + resultJs + "); })()", null);
        } catch (Throwable ignored) {}
        return;
    default: {
        JsBridge bridge = (JsBridge) target;
        // The workout is sent only from a trusted page on API 34 or higher; otherwise the call is
        // ignored.
        if (MainActivity.isTrustedPage(bridge.activity) && Build.VERSION.SDK_INT >= 34) {
        HealthConnectApi34Helper.syncWorkoutToHealthConnect(bridge.activity, text);
        }
        return;
    }
    }
    }
}
