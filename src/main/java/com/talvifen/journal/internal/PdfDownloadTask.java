/*
 * Saves a PDF to Downloads in two stages. Mode 1, from the first constructor, decodes the data
 * into bytes. On API 29+ it writes them to a MediaStore Downloads entry, then posts a mode 0 task
 * to the activity's uiHandler. Mode 0 shows a toast and opens the saved file, or offers to share
 * it. The fields change meaning by mode: in mode 1, content is the data and name is the file name;
 * in mode 0, name is the saved Uri and content is the file name.
 */
package com.talvifen.journal.internal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import com.talvifen.journal.MainActivity;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class PdfDownloadTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final String content;
    public final Comparable name;
    public PdfDownloadTask(MainActivity owner, String data, String fileName) {
        mode = 1;
        this.owner = owner;
        content = data;
        name = fileName;
    }

    /**
     * Here name holds the saved Uri and content holds the final file name.
     */
    public PdfDownloadTask(PdfDownloadTask owner, Uri uri, String fileName) {
        mode = 0;
        this.owner = owner;
        name = uri;
        content = fileName;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
        // Posted back once the PDF was written: notify and try to open or share it.
        if (name == null) return;
        // The activity is reached through the stage-one task that posted this one.
        MainActivity activity = (MainActivity) ((PdfDownloadTask) this.owner).owner;
        try {
        Toast.makeText(activity,
        "Saved " + content + " to Downloads",
        Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {}
        try {
        android.content.Intent open = new android.content.Intent(android.content.Intent.ACTION_VIEW);
        open.setDataAndType((Uri) name, "application/pdf");
        // The read grant lets the viewer app open the MediaStore Uri.
        open.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(open);
        } catch (Throwable ignored) {
        // If no viewer can start, a share chooser is offered instead, with the file name as its
        // title.
        try {
        android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
        share.setType("application/pdf");
        share.putExtra(android.content.Intent.EXTRA_STREAM, (Uri) name);
        share.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(android.content.Intent.createChooser(share, content));
        } catch (Throwable ignored2) {}
        }
        return;
    }
    default: {
        try {
        String uri = content.trim();
        byte[] bytes;
        // A utf8 data URL is percent-decoded. Text starting with the PDF header is used as is, one
        // byte per character.
        // Anything else is read as Base64, after removing any data-URL header up to the first
        // comma.
        if (uri.startsWith("data:application/pdf;utf8,")) {
        String encodedPdf = uri.substring("data:application/pdf;utf8,".length()).trim();
        // Percent-escapes are decoded, so "%25PDF-1.4" becomes "%PDF-1.4".
        bytes = Uri.decode(encodedPdf).getBytes(StandardCharsets.UTF_8);
        } else if (uri.startsWith("%PDF-")) {
        // ISO-8859-1 maps each character from 0 to 255 to exactly one byte.
        bytes = uri.getBytes(StandardCharsets.ISO_8859_1);
        } else {
        if (uri.startsWith("data:")) {
        int comma = uri.indexOf(',');
        // For example, "data:application/octet-stream;base64,QUJD" keeps "QUJD". A data URL with
        // no comma after position 0 is decoded whole.
        if (uri.startsWith("data:application/pdf;base64,")) {
        uri = uri.substring("data:application/pdf;base64,".length());
        } else if (comma > 0) {
        uri = uri.substring(comma + 1);
        }
        }
        // Invalid Base64 throws IllegalArgumentException, which the outer catch swallows, so
        // nothing is saved or shown.
        bytes = Base64.decode(uri.trim(), Base64.DEFAULT);
        }
        if (bytes == null || bytes.length == 0) return;
        String fileName = (String) name;
        if (fileName != null && !fileName.trim().isEmpty()) {
        // Characters other than letters, digits, '.', '_' and '-' become '_'. For example, "My
        // Report 1.pdf" becomes "My_Report_1.pdf".
        fileName = fileName.trim().replaceAll("[^a-zA-Z0-9._-]", "_");
        } else {
        fileName = "Examplefit_Form_Report.pdf";
        }
        // The check ignores case, so "X.PDF" is kept and "report" becomes "report.pdf".
        if (!fileName.toLowerCase().endsWith(".pdf")) {
        fileName = fileName.concat(".pdf");
        }
        Uri savedUri;
        // Below API 29 nothing is written and savedUri is null. Either way, a mode 0 task is
        // posted to uiHandler next, and it returns at once when the Uri is null.
        if (Build.VERSION.SDK_INT >= 29) {
        ContentResolver resolver = ((MainActivity) owner).getApplicationContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("_display_name", fileName);
        values.put("mime_type", "application/pdf");
        values.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
        // The insert can return null, in which case nothing is written.
        savedUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (savedUri != null) {
        OutputStream stream = resolver.openOutputStream(savedUri);
        if (stream != null) {
        try {
        stream.write(bytes);
        stream.flush();
        } finally {
        try {
        stream.close();
        } catch (Throwable ignored) {}
        }
        }
        }
        } else {
        savedUri = null;
        }
        ((MainActivity) owner).uiHandler.post(new PdfDownloadTask(this, savedUri, fileName));
        } catch (Throwable ignored) {}
        return;
    }
    }
    }
}
