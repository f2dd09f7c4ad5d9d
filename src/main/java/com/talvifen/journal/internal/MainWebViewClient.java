/*
 * Connects WebView navigation events to the activity. Both URL-loading overloads defer to
 * MainActivity.handleUrlLoading. When a page finishes loading, the activity records its URL, marks
 * the web view ready and delivers any pending deep link. After a renderer crash, the dead WebView
 * is replaced with a new one that reloads the last URL.
 */
package com.talvifen.journal.internal;

import android.os.Build;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talvifen.journal.MainActivity;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A null request or URL is passed on as a null target.
        String target = request == null || request.getUrl() == null ? null : request.getUrl().toString();
        return MainActivity.handleUrlLoading(activity, target);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return MainActivity.handleUrlLoading(activity, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // An empty or null URL keeps the previous currentUrl, which renderer recovery reloads
        // later.
        if (url != null && !url.isEmpty()) activity.currentUrl = url;
        activity.webReady = true;
        activity.deliverPendingDeepLink();
        Log.i("CKWebView", "onPageFinished: " + url);

        if (Build.VERSION.SDK_INT >= 34) {
            // On API 34+, a BridgeTask built with mode 2 is posted to run 1800 ms after each page
            // finish.
            MainActivity.mainHandler.postDelayed(new BridgeTask(this, 2), 1800);
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Log.w("CKWebView", "onRenderProcessGone: recreating WebView instance after renderer crash/OOM");
        // The activity is marked not ready, and any open file chooser gets null before the old
        // view is discarded.
        activity.webReady = false;
        if (activity.filePathCallback != null) {
            try { activity.filePathCallback.onReceiveValue(null); } catch (Throwable ignored) {}
            activity.filePathCallback = null;
        }
        try {
            if (activity.rootLayout != null && view != null) activity.rootLayout.removeView(view);
        } catch (Throwable ignored) {}
        try {
            if (view != null) view.destroy();
        } catch (Throwable ignored) {}

        try {
            activity.webView = activity.createWebView();
            if (activity.rootLayout != null) activity.rootLayout.addView(activity.webView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Reloads the last finished URL, or the bundled index page if none was recorded.
            String url = activity.currentUrl != null && !activity.currentUrl.isEmpty() ? activity.currentUrl : "file:///android_asset/www/index.html";
            activity.webView.loadUrl(url);
        } catch (Throwable ignored) {}
        // Returning true tells WebView the app handled the renderer loss, so the app process is
        // not terminated.
        return true;
    }
}
