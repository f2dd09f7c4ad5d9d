/*
 * Handles the JavaScript result of a back-press check. If the page returns the string "true", it
 * does nothing more. Otherwise the WebView goes back in its history, and when no history is left,
 * MainActivity.runDefaultBack runs.
 */
package com.talvifen.journal.internal;

import android.webkit.ValueCallback;

import com.talvifen.journal.MainActivity;

public final class BackNavigationCallback implements ValueCallback {
    public final MainActivity activity;

    public BackNavigationCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(Object value) {
        if ("true".equals(value)) return;
        if (activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else {
            MainActivity.runDefaultBack(activity);
        }
    }
}
