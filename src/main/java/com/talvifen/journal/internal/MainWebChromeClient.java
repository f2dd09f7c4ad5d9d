/*
 * Connects WebView chrome events to the activity. Console messages are logged under the
 * "CKWebView" tag. File-chooser requests become Android pick intents, and the pending callback is
 * stored on the activity so the activity can deliver the result later. On API 33+, multi-select
 * image or video requests use the system photo picker. Other requests, or a picker that fails to
 * start, use a generic ACTION_GET_CONTENT chooser.
 */
package com.talvifen.journal.internal;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talvifen.journal.MainActivity;

public final class MainWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage msg) {
        if (msg != null) {
            Log.i("CKWebView", "JS [" + msg.messageLevel() + "] line " + msg.lineNumber() + ": " + msg.message());
        }
        return super.onConsoleMessage(msg);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // An earlier chooser request that is still open receives null, so it is answered before
        // the new callback replaces it.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
            activity.filePathCallback = null;
        }

        if (webView != null && webView.getSettings() != null) {
            webView.getSettings().setAllowContentAccess(true);
        }

        activity.filePathCallback = filePathCallback;
        final boolean supportsMultiple = fileChooserParams != null
        && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.acceptType = "*/*";
        if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null) {
            for (String item : fileChooserParams.getAcceptTypes()) {
                if (item == null || item.trim().isEmpty()) continue;
                if (item.toLowerCase().contains("image")) {
                    activity.acceptType = "image/*";
                    break;
                }
                if (item.toLowerCase().contains("video")) {
                    activity.acceptType = "video/*";
                    break;
                }
            }
        }
        intent.setType(activity.acceptType);

        if (supportsMultiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        try {
        // The photo picker is used only for multi-select image or video requests on API 33 or
        // higher.
        if (supportsMultiple && Build.VERSION.SDK_INT >= 33
        && ("video/*".equals(activity.acceptType) || "image/*".equals(activity.acceptType))) {
        int maxItems = 50;
        try {
        // The max-limit method is looked up by reflection and invoked as a static method. If it
        // fails or returns a non-Integer, the limit stays 50.
        Object value = android.provider.MediaStore.class.getMethod("getPickImagesMaxLimit").invoke(null);
        if (value instanceof Integer) maxItems = (Integer) value;
        } catch (Throwable ignored) {}
        // If the photo picker cannot be started, fall back to the generic chooser below.
        try {
        // The limit is clamped to 1..50, so a reported 100 becomes 50.
        maxItems = Math.max(1, Math.min(50, maxItems));
        Intent pick = new Intent(android.provider.MediaStore.ACTION_PICK_IMAGES);
        pick.setType(activity.acceptType);
        pick.putExtra(android.provider.MediaStore.EXTRA_PICK_IMAGES_MAX, maxItems);
        // Both picker paths use the file chooser request code.
        activity.startActivityForResult(pick, MainActivity.FILE_CHOOSER_REQUEST_CODE);
        return true;
        } catch (Exception ignored) {}
        }

        // The chooser title depends on two things: whether multiple files may be picked, and
        // whether the type is video.
        Intent chooserIntent = Intent.createChooser(intent, supportsMultiple
        ? ("video/*".equals(activity.acceptType) ? "Select Multiple Workout Videos" : "Select Multiple Photos or Files")
        : ("video/*".equals(activity.acceptType) ? "Select Workout Video" : "Select Photo or File"));
        activity.startActivityForResult(chooserIntent, MainActivity.FILE_CHOOSER_REQUEST_CODE);
        return true;
        } catch (Exception ignored) {
        // If neither intent starts, the callback gets null so the page is not left waiting, and
        // false is returned.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
            activity.filePathCallback = null;
        }
        return false;
    }
    }
}
