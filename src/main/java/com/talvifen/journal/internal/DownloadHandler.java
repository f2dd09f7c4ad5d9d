/*
 * Receives WebView download requests. A PDF data URL is handed to activity.savePdf under a fixed
 * file name. Any other URL is opened with an ACTION_VIEW intent.
 */
package com.talvifen.journal.internal;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.talvifen.journal.MainActivity;

public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        try {
            if (url != null && url.startsWith("data:application/pdf")) {
                activity.savePdf(url, "Examplefit_Form_Report.pdf");
                return;
            }
            // Any exception, such as no app being able to view the URL, is swallowed and the
            // download is dropped.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(i);
        } catch (Exception ignored) {
        }
    }
}
