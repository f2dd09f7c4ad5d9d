package com.talvifen.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsPageWithBridgesAndDeliversLaunchDeepLinkOnceReady() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("talvifen://workout/today"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView webView = activity.webView;
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge");
        assertNotNull(bridge);
        // assertSame requires the very same instance under both names, not two equal bridges.
        assertSame(bridge, shadowOf(webView).getJavascriptInterface("CoachJournalNative"));
        // Idling here shows that queued work alone does not deliver the link before the page is
        // ready.
        ShadowLooper.idleMainLooper();
        // Not ready yet: the link waits.
        assertEquals("talvifen://workout/today", activity.pendingDeepLink);

        webView.getWebViewClient().onPageFinished(webView, "file:///android_asset/www/index.html");
        ShadowLooper.idleMainLooper();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // JSONObject.quote produces the quoted, escaped JavaScript string literal that the call is
        // expected to contain.
        assertTrue(js, js.contains("__onTalviFenDeepLink(" + JSONObject.quote("talvifen://workout/today") + ")"));
        assertEquals(null, activity.pendingDeepLink);
    }
}
