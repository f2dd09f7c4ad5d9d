/*
 * Covers what the activity does with the device outside the WebView: sharing and copying text,
 * email drafts, saving PDFs to Downloads, deep links, link routing and the back button. Tests call
 * the bridge or the WebViewClient directly and idle the main looper for posted work. They then
 * read the shadow clipboard, the next started activity, toasts and the recorded page scripts. The
 * nested Downloads provider is registered under MediaStore's authority so saved rows and file
 * bytes can be read back.
 */
package com.talvifen.journal;

import static com.talvifen.journal.TestApp.awaitJs;
import static com.talvifen.journal.TestApp.findJs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebViewClient;

import com.talvifen.journal.internal.JsBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OnDeviceTest {
    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void setUp() {
        activity = TestApp.start();
        bridge = TestApp.bridge(activity);
    }

    private ClipData clip() {
        // The system clipboard's primary clip, where share, copy and email drafts all leave their
        // text.
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
    }

    private Intent nextActivity() {
        // Takes the next activity the activity started, or null if there is none, so each call
        // checks exactly one launch.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sharedTextGoesToTheChooserAndTheClipboard() {
        // A short title with a longer export text: the usual argument order for shareText(text,
        // title).
        String export = "Date,Exercise,Reps\n2026-12-01,Bench Press,8";
        bridge.shareText(export, "TalviFen Workout Export");
        ShadowLooper.idleMainLooper();
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(export, share.getStringExtra(Intent.EXTRA_TEXT));
        // The clipboard gets the same text, labelled with the title.
        assertEquals("TalviFen Workout Export", clip().getDescription().getLabel().toString());
        assertEquals(export, clip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareSwapsLabelAndContentWhenTheTitleIsTheLongPart() {
        String prompt = "You are my coach.\nPlan my next week.";
        // Here the short string comes first and the multi-line prompt second, yet the clip still
        // takes the short one as its label and the prompt as its text.
        bridge.shareText("Coach prompt", prompt);
        ShadowLooper.idleMainLooper();
        assertEquals("Coach prompt", clip().getDescription().getLabel().toString());
        assertEquals(prompt, clip().getItemAt(0).getText().toString());
    }

    @Test
    public void copyPutsTheTextOnTheClipboardUnderTheLabel() {
        bridge.copyToClipboard("hello world", "label");
        ShadowLooper.idleMainLooper();
        assertEquals("label", clip().getDescription().getLabel().toString());
        assertEquals("hello world", clip().getItemAt(0).getText().toString());
    }

    @Test
    public void emailDraftOpensMailtoAndCopiesTheBody() {
        bridge.openEmailDraft("coach@example.com", "Setup", "Line one\nLine two");
        ShadowLooper.idleMainLooper();
        Intent email = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The @ becomes %40, spaces become %20 and the newline becomes %0A, so the whole body fits
        // in the mailto query.
        assertEquals("mailto:coach%40example.com?subject=Setup&body=Line%20one%0ALine%20two", email.getDataString());
        // The body is also copied in plain form, with its newline intact.
        assertEquals("Line one\nLine two", clip().getItemAt(0).getText().toString());

        bridge.openEmailDraft("not-an-address", "Setup", "Body");
        ShadowLooper.idleMainLooper();
        // An invalid address is left out, leaving an empty recipient before ?subject=.
        assertTrue(nextActivity().getDataString().startsWith("mailto:?subject=Setup"));
    }

    /** The device's Downloads collection: rows of a name and a file. */
    public static class Downloads extends ContentProvider {
        /**
         * Static, so the maps outlive the provider instance Robolectric creates; savedPdf clears
         * them between saves.
         */
        static final Map<Uri, ContentValues> rows = new HashMap<>();
        static final Map<Uri, File> files = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Rows are numbered from 1 by map size, so the first insert returns <uri>/1.
            Uri row = Uri.withAppendedPath(uri, String.valueOf(rows.size() + 1));
            rows.put(row, values);
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // One cache file per uri, created on first open; its name uses the file count, so
                // each new uri gets a new file.
                File file = files.computeIfAbsent(uri, u -> new File(getContext().getCacheDir(), "download" + files.size()));
                file.createNewFile();
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            } catch (java.io.IOException e) {
                // I/O errors are turned into the FileNotFoundException that openFile declares.
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Saves through the page's call and returns the saved bytes, checking the name, toast and viewer. */
    private byte[] savedPdf(Runnable save, String expectedName) throws Exception {
        // Removes the rows and files of any earlier save, so the single row read below belongs to
        // this save.
        Downloads.rows.clear();
        Downloads.files.values().forEach(File::delete);
        Downloads.files.clear();
        // Registering under MediaStore's authority makes the app's Downloads insert and write land
        // in these maps.
        Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
        ShadowToast.reset();
        save.run();
        // The toast marks the end of the save; waiting for it lets the background work finish.
        TestApp.await(() -> ShadowToast.getLatestToast() != null, "no toast");
        assertEquals("Saved " + expectedName + " to Downloads", ShadowToast.getTextOfLatestToast());
        Uri saved = Downloads.rows.keySet().iterator().next();
        assertEquals(expectedName, Downloads.rows.get(saved).getAsString("_display_name"));
        assertEquals("Download", Downloads.rows.get(saved).getAsString("relative_path"));
        // After saving, the file is opened with ACTION_VIEW on the row uri.
        Intent open = nextActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(saved, open.getData());
        return Files.readAllBytes(Downloads.files.get(saved).toPath());
    }

    @Test
    public void pdfFromThePageIsSavedUnderTheCleanedNameAndOpened() throws Exception {
        byte[] pdf = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
        String base64 = Base64.encodeToString(pdf, Base64.NO_WRAP);
        // Spaces and parentheses each become _, and .pdf is added: "my report (1)" becomes
        // my_report__1_.pdf.
        assertArrayEquals(pdf, savedPdf(() -> assertTrue(bridge.saveAndOpenPdfBase64(base64, "my report (1)")), "my_report__1_.pdf"));
        // A blank payload is refused with false.
        assertFalse(bridge.saveAndOpenPdfBase64("  ", "empty.pdf"));

        // This string is not base64 (it holds % and a newline), so it is saved as raw text, one
        // ISO-8859-1 byte per character; a name without an extension becomes raw.pdf.
        String raw = "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3";
        assertArrayEquals(raw.getBytes(StandardCharsets.ISO_8859_1), savedPdf(() -> assertTrue(bridge.saveAndOpenPdfBase64(raw, "raw")), "raw.pdf"));
    }

    @Test
    public void pdfDataLinkAndDownloadAreSavedAsTheReport() throws Exception {
        byte[] pdf = "%PDF-1.7 form".getBytes(StandardCharsets.UTF_8);
        String link = "data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP);
        WebViewClient client = activity.webView.getWebViewClient();
        // A data: PDF link followed in the WebView is intercepted (true) and saved under the form
        // report name.
        assertArrayEquals(pdf, savedPdf(() -> assertTrue(client.shouldOverrideUrlLoading(activity.webView, link)), "TalviFen_Form_Report.pdf"));

        // The same link sent through the download listener is saved as well, under a name starting
        // with Examplefit.
        assertArrayEquals(pdf, savedPdf(() -> shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart(link, "", "", "application/pdf", pdf.length), "Examplefit_Form_Report.pdf"));
    }

    @Test
    public void deepLinkWhileRunningReachesThePageOnceAndOtherSchemesAreIgnored() throws Exception {
        // An https link is not the app's scheme, so this intent is ignored.
        TestApp.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x")));
        TestApp.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.talvifen.journal://day/2026-12-01")));
        assertEquals("com.talvifen.journal://day/2026-12-01", TestApp.string(awaitJs("__onTalviFenDeepLink")));
        // A later explicit delivery must not send the same link again, so only one script call is
        // recorded.
        activity.deliverPendingDeepLink();
        ShadowLooper.idleMainLooper();
        long deliveries = RecordingWebView.scripts.stream().filter(s -> s.contains("__onTalviFenDeepLink(")).count();
        assertEquals(1, deliveries);

        RecordingWebView.scripts.clear();
        // A custom scheme followed inside the page is intercepted and passed to the same page
        // callback.
        assertTrue(activity.webView.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "ck-custom://open"));
        assertEquals("ck-custom://open", TestApp.string(awaitJs("__onTalviFenDeepLink")));
    }

    @Test
    public void linksStayOpenOutsideOrAreBlockedByKind() {
        WebViewClient client = activity.webView.getWebViewClient();
        // Bundled assets and the journal path on the app's site load in the WebView: false, and no
        // activity is started.
        for (String inside : new String[]{"file:///android_asset/www/log.html", "https://workoutlog.example/journal"}) {
            assertFalse(inside, client.shouldOverrideUrlLoading(activity.webView, inside));
            assertNull(inside, nextActivity());
        }
        // Other paths on the site, its www host, other sites over http or https, and tel links
        // open in an outside app, while mailto uses ACTION_SENDTO.
        String[][] outside = {
                {"https://workoutlog.example/billing/checkout?plan=pro", Intent.ACTION_VIEW},
                {"https://www.workoutlog.example/report?format=pdf", Intent.ACTION_VIEW},
                {"https://other.example/page", Intent.ACTION_VIEW},
                {"http://other.example/page", Intent.ACTION_VIEW},
                {"mailto:coach@example.com", Intent.ACTION_SENDTO},
                {"tel:+3581234567", Intent.ACTION_VIEW}};
        for (String[] link : outside) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(activity.webView, link[0]));
            Intent opened = nextActivity();
            assertEquals(link[0], link[1], opened.getAction());
            assertEquals(link[0], opened.getDataString());
        }
        // Local files, content uris and javascript: links are handled (true) with nothing started.
        for (String blocked : new String[]{"file:///sdcard/secret.txt", "content://contacts/people", "javascript:alert(1)"}) {
            assertTrue(blocked, client.shouldOverrideUrlLoading(activity.webView, blocked));
            assertNull(blocked, nextActivity());
        }
    }

    @Test
    public void backAsksThePageThenHistoryThenCloses() {
        activity.onBackPressed();
        // Back first asks the page through __handleAndroidBack; a "true" from its callback means
        // the page handled it.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("__handleAndroidBack"));
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(true);
        // With history present and a "false" answer, the WebView goes back once instead of
        // closing.
        activity.onBackPressed();
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // With no history and a "false" answer, the activity finishes.
        assertTrue(activity.isFinishing());
    }
}
