/*
 * Records every script the app passes to WebView.evaluateJavascript, in call order, and then lets
 * Robolectric's WebView shadow handle it as it normally would, so tests can search what was sent
 * to the page.
 */
package com.talvifen.journal;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Robolectric's WebView, keeping every script the app evaluates, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Static, so it spans every test in the JVM until TestApp.start clears it. It is synchronized
     * because findJs iterates it while holding its lock.
     */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
