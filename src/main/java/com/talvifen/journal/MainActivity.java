package com.talvifen.journal;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talvifen.journal.internal.JsBridge;
import com.talvifen.journal.internal.NotificationHelper;
import com.talvifen.journal.internal.ForegroundServiceHelper;
import com.talvifen.journal.internal.WindowInsetsHelper;
import com.talvifen.journal.internal.VibrationHelper;
import com.talvifen.journal.internal.ServiceHelpers;
import com.talvifen.journal.internal.FrameThumbnails;
import com.talvifen.journal.internal.BridgeTask;
import com.talvifen.journal.internal.DelayedStartTask;
import com.talvifen.journal.internal.PeriodicTicker;
import com.talvifen.journal.internal.InsetsPaddingListener;
import com.talvifen.journal.internal.AlarmCallback;
import com.talvifen.journal.internal.RestTimerTicker;
import com.talvifen.journal.internal.BatchUriScanner;
import com.talvifen.journal.internal.PdfDownloadTask;
import com.talvifen.journal.internal.JsCallbackTask;
import com.talvifen.journal.internal.HealthPermissionsResultTask;
import com.talvifen.journal.internal.BackNavigationCallback;
import com.talvifen.journal.internal.MainWebViewClient;
import com.talvifen.journal.internal.MainWebChromeClient;
import com.talvifen.journal.internal.DownloadHandler;
import com.talvifen.journal.internal.ScreenStateReceiver;
import com.talvifen.journal.internal.NetworkAvailableCallback;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final int FILE_CHOOSER_REQUEST_CODE = 2001;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ThreadPoolExecutor ioExecutor;

    public WebView webView;
    public ValueCallback<Uri[]> filePathCallback;
    public volatile String acceptType = "*/*";
    /**
     * This is the same Handler as mainHandler, so a callback posted through one can be removed
     * through the other.
     */
    public final Handler uiHandler = mainHandler;
    public volatile boolean webReady = false;
    public volatile String pendingDeepLink = null;
    public volatile String currentUrl = "file:///android_asset/www/index.html";
    public FrameLayout rootLayout;
    public final PeriodicTicker heartbeatTask = new PeriodicTicker(this, 1);
    public final PeriodicTicker idleTask = new PeriodicTicker(this, 2);
    public final PeriodicTicker backgroundTask = new PeriodicTicker(this, 5);
    public long createdAtMs = 0L;

    public static volatile RestTimerService restTimerService;
    public static volatile VideoUploadService videoUploadService;

    public static final RestTimerTicker restTimerTickTask = new RestTimerTicker(2);
    public static final RestTimerTicker uploadTimeoutTask = new RestTimerTicker(1);
    /**
     * uriLookup maps String keys to Uri, and pendingUploadResults maps String to String; the casts
     * in resolveVideoUri and flushUploadResults rely on this.
     */
    public static final ConcurrentHashMap uriLookup = new ConcurrentHashMap();
    public static final ConcurrentHashMap pendingUploadResults = new ConcurrentHashMap();

    public static volatile boolean restTimerActive = false;
    public static volatile long restTimerEndMs = 0L;
    public static volatile long restTimerElapsedDeadline = 0L;
    public static volatile int restTimerTotalSec = 90;
    public static volatile String restTimerExerciseName = "";

    public static volatile boolean videoUploadInProgress = false;
    public static volatile String videoUploadStatus = "";
    public static volatile boolean videoUploadVisible = false;

    public static volatile Uri[] batchUris = new Uri[0];
    public static volatile String batchUrisJson = "[]";
    public static final AtomicLong batchGeneration = new AtomicLong(0L);
    /**
     * Starts with a zero count, so waiting on it before any pick returns at once.
     */
    public static volatile CountDownLatch batchLatch = new CountDownLatch(0);
    public static volatile MainActivity activeInstance = null;
    public static volatile boolean inForeground = false;

    public static PowerManager.WakeLock restTimerWakeLock = null;
    public static AlarmCallback restTimerAlarm = null;
    public static PowerManager.WakeLock videoUploadWakeLock = null;
    public static WifiManager.WifiLock videoUploadWifiLock = null;

    public static final Object cacheLock = new Object();
    public static volatile String cachedSyncState = null;
    public static final AtomicBoolean bgSyncRunning = new AtomicBoolean(false);
    public static final ThreadPoolExecutor syncExecutor;
    public static final AtomicBoolean receiversRegistered = new AtomicBoolean(false);
    public static final ThreadPoolExecutor uploadExecutor;

    static {
        // All three pools use unbounded queues, so they never grow past the core size and execute
        // never rejects a task. Idle threads exit after 60 s (30 s for sync). The single sync
        // thread runs one task at a time.
        ThreadPoolExecutor io = new ThreadPoolExecutor(3, 3, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        io.allowCoreThreadTimeOut(true);
        ioExecutor = io;
        ThreadPoolExecutor upload = new ThreadPoolExecutor(9, 9, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        upload.allowCoreThreadTimeOut(true);
        uploadExecutor = upload;
        ThreadPoolExecutor sync = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        sync.allowCoreThreadTimeOut(true);
        syncExecutor = sync;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that static helpers running during startup can reach this instance.
        activeInstance = this;
        inForeground = true;
        createdAtMs = System.currentTimeMillis();
        webReady = false;
        // Receivers are registered only once per process, so later activity instances skip this.
        registerSystemReceivers(getApplicationContext());
        syncExecutor.execute(new PeriodicTicker(this, 0));
        // false means only the periodic job is ensured, with no foreground-exit follow-up.
        scheduleBackgroundSync(getApplicationContext(), false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(Color.parseColor("#0E1726"));
        getWindow().setNavigationBarColor(Color.parseColor("#0E1726"));

        if (android.os.Build.VERSION.SDK_INT >= 30) {
            try {
                WindowInsetsController windowInsetsController = getWindow().getInsetsController();
                if (windowInsetsController != null) {
                    WindowInsetsHelper.clearLightSystemBars(windowInsetsController);
                }
            } catch (Throwable ignored) {
            }
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannels(this);
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            try {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                }
            } catch (Throwable ignored) {
            }
        }

        restoreBatchUris(getApplicationContext());
        try {
            getApplicationContext().getSharedPreferences("ck_rest_timer_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .remove("next_set_summary")
                    .apply();
        } catch (Throwable ignored) {
        }

        webView = createWebView();
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.parseColor("#0E1726"));
        int statusBarHeight = 0;
        try {
            int statusId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(statusId);
            }
        } catch (Throwable ignored) {
        }
        // Below SDK 35 the top padding is always zero. From SDK 35 the status bar height is the
        // starting inset.
        if (android.os.Build.VERSION.SDK_INT < 35) {
            statusBarHeight = 0;
        }
        rootLayout.setPadding(0, statusBarHeight, 0, 0);
        rootLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener(statusBarHeight));
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        setContentView(rootLayout);
        rootLayout.requestApplyInsets();
        webView.loadUrl("file:///android_asset/www/index.html");
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the file chooser's result is handled, and only while the page still waits on a
        // callback.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            String dataString = data.getDataString();
            // Multiple selections arrive in ClipData. A single selection arrives in getData, or
            // failing that in the data string.
            if (clipData != null && clipData.getItemCount() > 0) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                results = new Uri[]{data.getData()};
            } else if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
        }
        boolean singleVideoPicker = false;
        if (results != null && results.length > 0) {
            String wantedAccept = acceptType == null ? "" : acceptType.trim().toLowerCase();
            if (wantedAccept.startsWith("video/")) {
                singleVideoPicker = true;
            } else if (wantedAccept.isEmpty() || "*/*".equals(wantedAccept)) {
                try {
                    String resultMime = getContentResolver().getType(results[0]);
                    singleVideoPicker = resultMime != null && resultMime.toLowerCase().startsWith("video/");
                } catch (Throwable ignored) {
                }
            }
        }
        if (singleVideoPicker) {
            for (int i = 0; i < results.length; i++) {
                Uri safeUri = results[i];
                if (safeUri == null) {
                    continue;
                }
                // Persistable read access lets the URIs be opened again after a restart. Providers
                // that don't offer it throw, and the URI is skipped.
                try {
                    getContentResolver().takePersistableUriPermission(safeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Throwable ignored) {
                }
            }
            if (results.length == 0) {
                batchGeneration.incrementAndGet();
                batchUris = new Uri[0];
                uriLookup.clear();
                batchUrisJson = "[]";
                batchLatch = new CountDownLatch(0);
                try {
                    getApplicationContext().getSharedPreferences("ck_rest_timer_prefs", Context.MODE_PRIVATE)
                            .edit()
                            .putString("cached_batch_uris_json_v1", "[]")
                            .apply();
                } catch (Throwable ignored) {
                }
            } else {
                // The new generation number sets this pick apart from any scanner thread started
                // by an earlier pick. The new latch starts at one, and batchUrisJson is reset
                // before batchUris is replaced.
                long generation = batchGeneration.incrementAndGet();
                CountDownLatch latch = new CountDownLatch(1);
                batchUrisJson = "[]";
                batchLatch = latch;
                batchUris = results.clone();
                uriLookup.clear();
                JSONArray cacheByIndex = new JSONArray();
                for (int i = 0; i < results.length; i++) {
                    Uri safeUri = results[i];
                    if (safeUri == null) {
                        continue;
                    }
                    try {
                        getApplicationContext().getContentResolver().takePersistableUriPermission(safeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Throwable ignored) {
                    }
                    // Keys written per item: "__latest__" for the first pick, "index:i" and
                    // "seg:<last path segment>". A segment ending in 4 or more digits after a
                    // non-digit also adds "digits:<n>" and "<n>.mp4"; for example, "video:98765"
                    // adds "digits:98765" and "98765.mp4". A segment made only of digits is kept
                    // whole.
                    if (i == 0) {
                        uriLookup.put("__latest__", safeUri);
                    }
                    uriLookup.put("index:" + i, safeUri);
                    try {
                        String segment = safeUri.getLastPathSegment();
                        if (segment != null && !segment.isEmpty()) {
                            uriLookup.put("seg:" + segment, safeUri);
                            String digits = segment.replaceAll("^.*[^0-9]([0-9]{4,})$", "$1");
                            if (digits != null && !digits.isEmpty() && digits.matches("^[0-9]{4,}$")) {
                                uriLookup.put("digits:" + digits, safeUri);
                                uriLookup.put(digits + ".mp4", safeUri);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        JSONObject row = new JSONObject();
                        row.put("batchIndex", i);
                        row.put("uri", safeUri.toString());
                        // Name, size and time are written empty here, so restoring from this cache
                        // alone yields only the index and first-item keys.
                        row.put("fileName", "");
                        row.put("fileSize", 0L);
                        row.put("lastModifiedMs", 0L);
                        cacheByIndex.put(row);
                    } catch (Throwable ignored) {
                    }
                }
                // Persisted so restoreBatchUris can rebuild the lookup after the process is
                // recreated.
                try {
                    getApplicationContext().getSharedPreferences("ck_rest_timer_prefs", Context.MODE_PRIVATE)
                            .edit()
                            .putString("cached_batch_uris_json_v1", cacheByIndex.toString())
                            .apply();
                } catch (Throwable ignored) {
                }
                Context cacheThreadContext = getApplicationContext();
                Uri[] finalUris = results.clone();
                BatchUriScanner scanner = new BatchUriScanner(finalUris, cacheThreadContext, generation, latch);
                Thread cacheThread = new Thread(scanner, "CKCacheVideoUris");
                cacheThread.start();
            }
            try {
                videoUploadInProgress = true;
                videoUploadVisible = true;
                uiHandler.removeCallbacks(uploadTimeoutTask);
                // The upload timeout task runs 20 s from now unless removed first; each new pick
                // restarts the countdown.
                uiHandler.postDelayed(uploadTimeoutTask, 20000L);
                videoUploadStatus = "Preparing " + results.length + " selected workout video(s)...";
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                WebView activeWebView = webView;
                if (activeWebView != null) {
                    activeWebView.resumeTimers();
                }
                // Keeps the CPU and Wi-Fi up while the upload service runs; the locks are released
                // through releaseUploadLocks.
                acquireUploadLocks(getApplicationContext());
                Intent uploadIntent = new Intent(this, VideoUploadService.class);
                uploadIntent.setAction("com.talvifen.journal.ACTION_START_VIDEO_UPLOAD");
                uploadIntent.putExtra("extra_upload_status", videoUploadStatus);
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    NotificationHelper.startTimerService(this, uploadIntent);
                } else {
                    startService(uploadIntent);
                }
            } catch (Throwable ignored) {
            }
        }
        WebView activeWebView = webView;
        if (activeWebView != null) {
            WebSettings settings = activeWebView.getSettings();
            // The WebView may read content: URIs only after a non-empty pick. A cancelled or empty
            // pick turns this off again.
            if (results != null && results.length > 0) {
                settings.setAllowContentAccess(true);
            } else {
                settings.setAllowContentAccess(false);
            }
        }
        // The page's callback must receive a value on every path, null when cancelled. It is then
        // cleared so a later chooser can set a new one.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    @Override
    public void onDestroy() {
        uiHandler.removeCallbacks(heartbeatTask);
        uiHandler.removeCallbacks(idleTask);
        // The static reference is cleared only while it still points at this instance, since a
        // newer activity may already have replaced it.
        if (activeInstance == this) {
            activeInstance = null;
            inForeground = false;
        }
        try {
            // A follow-up job is set here only if inForeground is already false.
            scheduleBackgroundSync(getApplicationContext(), true);
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        activeInstance = this;
        inForeground = true;
        // Back in the foreground, the pending follow-up sync job and its alarm are no longer
        // needed.
        cancelPendingSyncTriggers(getApplicationContext());
        // Cached sync state is not pushed before the page has reported ready.
        if (webView != null && webReady) {
            try {
                webView.resumeTimers();
            } catch (Throwable ignored) {
            }
            flushPendingSync(getApplicationContext(), "onStart");
        }
    }

    @Override
    public void onStop() {
        inForeground = false;
        try {
            Context appCtx = getApplicationContext();
            // Written before scheduleBackgroundSync, which reads it to choose the follow-up delay.
            appCtx.getSharedPreferences("ck_bg_cloud_sync_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("last_fg_exit_wall_ms", System.currentTimeMillis())
                    .apply();
            scheduleBackgroundSync(appCtx, true);
            scheduleNetworkSyncJob(appCtx);
            // Runs a sync now unless one succeeded within the last 10 s. With the screen off on
            // SDK 31 and above, it becomes an expedited job instead.
            runBackgroundSyncAsync(appCtx, "onStop", 10000L);
        } catch (Throwable ignored) {
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        uiHandler.removeCallbacks(heartbeatTask);
        uiHandler.removeCallbacks(idleTask);
        // The idle task fires 45 s after leaving, unless onResume removes it first.
        uiHandler.postDelayed(idleTask, 45000L);
        try {
            getApplicationContext().getSharedPreferences("ck_bg_cloud_sync_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("last_fg_exit_wall_ms", System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {
        }
        WebView activeWebView = webView;
        if (activeWebView != null) {
            try {
                // WebView timers are process-wide; resuming them here keeps page timers running
                // after the activity leaves the front.
                activeWebView.resumeTimers();
            } catch (Throwable ignored) {
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        activeInstance = this;
        inForeground = true;
        cancelPendingSyncTriggers(getApplicationContext());
        WebView activeWebView = webView;
        if (activeWebView != null) {
            try {
                activeWebView.resumeTimers();
            } catch (Throwable ignored) {
            }
        }
        if (videoUploadInProgress) {
            try {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                WebView uploadWebView = webView;
                if (uploadWebView != null) {
                    uploadWebView.resumeTimers();
                }
            } catch (Throwable ignored) {
            }
        }
        if (webView != null && webReady) {
            flushPendingSync(getApplicationContext(), "onResume");
            try {
                webView.evaluateJavascript("(function(){ if (window.__onNativeAppResumeCloudSync) window.__onNativeAppResumeCloudSync(); })()", null);
            } catch (Throwable ignored) {
            }
        }
        uiHandler.removeCallbacks(idleTask);
        uiHandler.postDelayed(idleTask, 45000L);
        // Results queued while the page was away are delivered now, and a follow-up task runs 350
        // ms later.
        if (!pendingUploadResults.isEmpty()) {
            flushUploadResults();
            uiHandler.postDelayed(new PeriodicTicker(this, 3), 350L);
        }
        // Finishes a timer whose end passed while the activity was away. finishRestTimer ignores
        // the call if an alarm already finished it.
        if (restTimerActive && restTimerEndMs > 0L && System.currentTimeMillis() >= restTimerEndMs) {
            finishRestTimer(getApplicationContext(), restTimerExerciseName);
        }
        if (android.os.Build.VERSION.SDK_INT >= 34 && webView != null) {
            uiHandler.removeCallbacks(heartbeatTask);
            // On SDK 34 and above, the heartbeat task is re-posted to run 10 minutes (600,000 ms)
            // after each resume.
            uiHandler.postDelayed(heartbeatTask, 600000L);
            // Not posted during the first 5 s after onCreate. Otherwise the same task runs at 0.8
            // s and again at 6.5 s.
            if (webReady && System.currentTimeMillis() - createdAtMs >= 5000L) {
                PeriodicTicker delayedReloadTask = new PeriodicTicker(this, 4);
                uiHandler.postDelayed(delayedReloadTask, 800L);
                uiHandler.postDelayed(delayedReloadTask, 6500L);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 102 is handled. The notification request from onCreate uses 101 and
        // returns here.
        if (requestCode != 102) {
            return;
        }
        boolean anyGranted = false;
        if (grantResults != null) {
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    anyGranted = true;
                    break;
                }
            }
        }
        // On SDK 34 and above, any one health read permission counts as granted, even if the
        // dialog result granted nothing.
        boolean healthGranted = android.os.Build.VERSION.SDK_INT >= 34
                && (checkSelfPermission("android.permission.health.READ_WEIGHT") == 0
                || checkSelfPermission("android.permission.health.READ_SLEEP") == 0
                || checkSelfPermission("android.permission.health.READ_ACTIVE_CALORIES_BURNED") == 0
                || checkSelfPermission("android.permission.health.READ_TOTAL_CALORIES_BURNED") == 0
                || checkSelfPermission("android.permission.health.READ_EXERCISE") == 0
                || checkSelfPermission("android.permission.health.READ_HEART_RATE") == 0
                || checkSelfPermission("android.permission.health.READ_RESTING_HEART_RATE") == 0
                || checkSelfPermission("android.permission.health.READ_HEART_RATE_VARIABILITY") == 0);
        boolean granted = anyGranted || healthGranted;
        uiHandler.post(new HealthPermissionsResultTask(this, granted, granted));
    }

    @Override
    public void onBackPressed() {
        WebView activeWebView = webView;
        if (activeWebView != null) {
            // The page decides whether it handled back; its answer goes to BackNavigationCallback.
            activeWebView.evaluateJavascript("(function(){ return window.__handleAndroidBack ? window.__handleAndroidBack() : false; })()", new BackNavigationCallback(this));
        } else {
            super.onBackPressed();
        }
    }

    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String deepLink = intent.getDataString();
        if (deepLink == null || deepLink.trim().isEmpty()) {
            return;
        }
        String seed = deepLink.trim();
        String lower = seed.toLowerCase();
        // Only the three app schemes are accepted, compared case-insensitively; other data URIs
        // are ignored.
        if (!lower.startsWith("talvifen:") && !lower.startsWith("com.talvifen.journal:") && !lower.startsWith("ck-custom:")) {
            return;
        }
        pendingDeepLink = seed;
        deliverPendingDeepLink();
    }

    public final void deliverPendingDeepLink() {
        String link = pendingDeepLink;
        // The link stays pending until the WebView exists and the page is ready; a later call then
        // delivers it.
        if (link == null || webView == null || !webReady) {
            return;
        }
        // Cleared before posting, so each link is delivered at most once.
        pendingDeepLink = null;
        uiHandler.post(new JsCallbackTask(this, link, 1));
    }

    public final void flushUploadResults() {
        try {
            if (webView == null || pendingUploadResults.isEmpty()) {
                return;
            }
            // Entries are not removed here, so every call delivers all pending results again.
            for (Object entryObject : pendingUploadResults.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObject;
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                if (key != null && value != null) {
                    // Quoting makes any key or value a valid JavaScript string literal.
                    String keyJson = JSONObject.quote(key);
                    String valueJson = JSONObject.quote(value);
                    StringBuilder builder = new StringBuilder();
                    builder.append("(function(){ if (window.__onNativeS3UploadComplete) window.__onNativeS3UploadComplete(");
                    builder.append(keyJson);
                    builder.append(",");
                    builder.append(valueJson);
                    builder.append("); })()");
                    webView.evaluateJavascript(builder.toString(), null);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Lookup order: the exact name-and-size key first, then the batch slot. The slot is trusted
     * alone only for a single-item batch; otherwise its metadata must match. Next comes any batch
     * entry whose metadata matches, then the name, lower-case name, digits and size keys. The
     * first picked item is the last resort, used only when the batch has at most one entry.
     * Returns null if nothing matches.
     */
    public final Uri resolveVideoUri(String fileName, long fileSize, int batchIndex) {
        // Refills the lookup from prefs when the in-memory batch is empty.
        restoreBatchUris(getApplicationContext());
        String normalizedFileName = fileName == null ? "" : fileName.trim();
        Uri[] uris = batchUris;
        if (!normalizedFileName.isEmpty() && fileSize > 0L) {
            Uri sizeBound = (Uri) uriLookup.get(normalizedFileName + ":" + fileSize);
            if (sizeBound != null) {
                return sizeBound;
            }
        }
        if (batchIndex >= 0) {
            if (uris != null && batchIndex < uris.length && uris[batchIndex] != null) {
                if (uris.length <= 1 || matchesFileMeta(uris[batchIndex], normalizedFileName, fileSize)) {
                    return uris[batchIndex];
                }
            } else if (uris == null || uris.length <= 1) {
                Uri indexUri = (Uri) uriLookup.get("index:" + batchIndex);
                if (indexUri != null) {
                    return indexUri;
                }
            }
        }
        // Entries are scanned only when there is a name or size to compare; with neither,
        // matchesFileMeta would accept any entry.
        if (uris != null && uris.length > 0 && (!normalizedFileName.isEmpty() || fileSize > 0L)) {
            for (int i = 0; i < uris.length; i++) {
                if (uris[i] != null && matchesFileMeta(uris[i], normalizedFileName, fileSize)) {
                    return uris[i];
                }
            }
        }
        Uri resolved = (Uri) (!normalizedFileName.isEmpty() && fileSize > 0L ? uriLookup.get(normalizedFileName + ":" + fileSize) : null);
        if (resolved == null && !normalizedFileName.isEmpty()) {
            resolved = (Uri) uriLookup.get(normalizedFileName);
        }
        if (resolved == null && !normalizedFileName.isEmpty()) {
            resolved = (Uri) uriLookup.get("lower:" + normalizedFileName.toLowerCase());
        }
        if (resolved == null && !normalizedFileName.isEmpty()) {
            // Example: "clip_4821.mp4" gives digits "4821". A name without a run of at least 4
            // digits is left unchanged and fails the check below.
            String digits = normalizedFileName.replaceAll("^.*?([0-9]{4,})(?:\\.[A-Za-z0-9]+)?$", "$1");
            if (digits != null && digits.matches("^[0-9]{4,}$")) {
                resolved = (Uri) uriLookup.get("digits:" + digits);
            }
        }
        if (resolved == null && fileSize > 0L) {
            resolved = (Uri) uriLookup.get("size:" + fileSize);
        }
        if (resolved == null && (uris == null || uris.length <= 1)) {
            resolved = (Uri) uriLookup.get("__latest__");
        }
        return resolved;
    }

    /**
     * True when the provider's name (case-insensitive) and size agree with the expected values. An
     * expected value left empty or 0 counts as agreeing, and so does a missing provider value. A
     * failed query or an empty cursor counts as no match.
     */
    public final boolean matchesFileMeta(Uri uri, String expectedName, long expectedSize) {
        if (uri == null) {
            return false;
        }
        if ((expectedName == null || expectedName.isEmpty()) && expectedSize <= 0L) {
            return true;
        }
        Cursor cursor = null;
        try {
            cursor = getApplicationContext().getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String displayName = "";
                int nameIndex = cursor.getColumnIndex("_display_name");
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                    String nameValue = cursor.getString(nameIndex);
                    displayName = nameValue == null ? "" : nameValue.trim();
                }
                long size = -1L;
                int sizeIndex = cursor.getColumnIndex("_size");
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    size = cursor.getLong(sizeIndex);
                }
                boolean nameOk = true;
                if (!(expectedName == null || expectedName.isEmpty()) && !displayName.isEmpty() && !displayName.equalsIgnoreCase(expectedName)) {
                    nameOk = false;
                }
                boolean sizeOk = true;
                if (expectedSize > 0L && size > 0L && size != expectedSize) {
                    sizeOk = false;
                }
                boolean bl = nameOk && sizeOk;
                return bl;
            }
        } catch (Throwable ignored) {
            return false;
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * null means nothing has been loaded yet, so loading is handed to syncExecutor. A loaded value
     * of 2 chars or less, such as "" after clearing, is not delivered.
     */
    public static void flushPendingSync(Context ctx, String reason) {
        String cached = cachedSyncState;
        if (cached == null && ctx != null) {
            syncExecutor.execute(new JsCallbackTask(ctx, reason, 2));
            return;
        }
        if (cached != null && cached.length() > 2) {
            deliverCloudSyncState(cached);
        }
    }

    /**
     * Delivery always happens on the main thread: in place when already there, otherwise by
     * posting. Values of 2 chars or less are dropped.
     */
    public static void deliverCloudSyncState(String json) {
        if (json.length() <= 2) {
            return;
        }
        BridgeTask task = new BridgeTask(json, 0);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * Returns true as soon as the save thread starts, not when the file is saved. A blank data
     * string returns false.
     */
    public final boolean savePdf(String data, String defaultFileNameRaw) {
        if (data == null || data.trim().isEmpty()) return false;

        String origData = data;
        Thread saveThread = new Thread(new PdfDownloadTask(this, origData, defaultFileNameRaw), "CKSavePdf");
        saveThread.start();
        return true;
    }

    public final WebView createWebView() {
        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        WebView.setWebContentsDebuggingEnabled(false);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Content access starts off; onActivityResult enables it after a non-empty file pick.
        settings.setAllowContentAccess(false);
        settings.setSavePassword(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            try {
                ServiceHelpers.applyWebSettings(settings);
            } catch (Throwable ignored) {
            }
        }
        JsBridge bridge = new JsBridge(this);
        // Both names expose the same bridge object to page scripts.
        view.addJavascriptInterface(bridge, "CoachJournalNative");
        view.addJavascriptInterface(bridge, "AndroidBridge");
        view.setWebViewClient(new MainWebViewClient(this));
        view.setWebChromeClient(new MainWebChromeClient(this));
        view.setDownloadListener(new DownloadHandler(this));
        view.setBackgroundColor(Color.parseColor("#F6F5F1"));
        return view;
    }

    /**
     * Returns {status, body, errorTag}. Status is "0" for rejected arguments, "-1" when the
     * request threw, and "413" when the body exceeds 8,388,608 chars; otherwise it is the HTTP
     * code. The body is non-empty only with "200".
     */
    public static String[] fetchSyncSnapshot(String endpoint, String token, long requestTimeMs, Network network) {
        if (!isAllowedSyncUrl(endpoint) || token == null || token.isEmpty()) {
            return new String[]{"0", "", "invalid_args"};
        }
        // The request time is appended, so each request URL differs. An endpoint that already has
        // a query gets "&" instead of "?".
        String requestUrl = endpoint + (endpoint.contains("?") ? "&" : "?") + "lite=1&_bg=" + requestTimeMs;
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(requestUrl);
            // If opening through the given Network fails, the default route is used instead.
            if (network != null) {
                try {
                    connection = (HttpURLConnection) network.openConnection(url);
                } catch (Throwable ignored) {
                    connection = null;
                }
            }
            if (connection == null) {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Authorization", "Bearer ".concat(token));
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                return new String[]{String.valueOf(responseCode), "", "http_" + responseCode};
            }
            InputStream inputStream = connection.getInputStream();
            if (inputStream == null) {
                return new String[]{String.valueOf(responseCode), "", "empty_stream"};
            }
            reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
                // The size is checked after every 8192-char chunk, so at most one chunk past the
                // limit is ever buffered.
                if (builder.length() > 8388608) {
                    return new String[]{"413", "", "too_large"};
                }
            }
            return new String[]{"200", builder.toString(), ""};
        } catch (Throwable e) {
            return new String[]{"-1", "",
                    e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "")};
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignored) {
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Accepts only https URLs with no user info. The host must be workoutlog.example, one of its
     * subdomains, or end in ".lambda-url.us-east-1.on.aws" or ".amazonaws.com". The token refresh
     * endpoint is checked against this same list.
     */
    public static boolean isAllowedSyncUrl(String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        try {
            URL url = new URL(trimmed);
            if (!"https".equalsIgnoreCase(url.getProtocol())) {
                return false;
            }
            if (url.getUserInfo() != null && !url.getUserInfo().isEmpty()) {
                return false;
            }
            String host = url.getHost();
            if (host == null) {
                return false;
            }
            // Locale.US keeps the lower-casing independent of the device locale.
            String normalizedHost = host.trim().toLowerCase(Locale.US);
            if (normalizedHost.isEmpty()) {
                return false;
            }
            return "workoutlog.example".equals(normalizedHost) || normalizedHost.endsWith(".workoutlog.example")
                    || normalizedHost.endsWith(".lambda-url.us-east-1.on.aws") || normalizedHost.endsWith(".amazonaws.com");
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean runBackgroundCloudSync(Context context, String trigger, long minIntervalMs, Network network) {
        String errorSuffix = "";
        if (context == null) {
            return false;
        }
        // Background sync is skipped entirely while a video upload is in progress, so the two
        // never compete for the network.
        if (videoUploadInProgress) {
            return false;
        }
        Context applicationContext = context.getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences("ck_bg_cloud_sync_prefs", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("authenticated", false)) {
            return false;
        }
        long now = System.currentTimeMillis();
        long lastSyncMs = prefs.getLong("last_bg_sync_ms", 0L);
        // Throttle example: with minIntervalMs 10000 and the last success 4 s ago, this returns
        // false. A minIntervalMs of 0, or no recorded sync yet, never throttles.
        if (minIntervalMs > 0L && lastSyncMs > 0L && now - lastSyncMs < minIntervalMs) {
            return false;
        }
        // Only one background sync runs at a time across all triggers. A caller that loses this
        // race returns false at once, and the finally block below always clears the flag.
        if (!bgSyncRunning.compareAndSet(false, true)) {
            return false;
        }
        try {
            String mcpKey = prefs.getString("active_mcp_key", "");
            String token = prefs.getString("id_token", "");
            long expiresAtMs = prefs.getLong("expires_at_ms", 0L);
            String endpoint = prefs.getString("journal_endpoint", "https://workoutlog.example/api/cloud-sync");
            String fallbackEndpoint = prefs.getString("fallback_endpoint", "https://workoutlog.example/api/cloud-sync");
            String refreshedIdToken;
            String refreshedAccessToken;
            boolean usingIdToken;
            long refreshedExpiresAtMs = 0L;
            // Use the stored ID token while it is valid for at least another 90 seconds
            if (token != null && !token.isEmpty() && (expiresAtMs <= 0L || now < expiresAtMs - 90000L)) {
                // Empty refreshed values mean no refresh has happened in this run. The 401 path
                // below relies on this to allow at most one refresh.
                refreshedIdToken = "";
                refreshedAccessToken = "";
                usingIdToken = true;
            } else {
                String refreshToken = prefs.getString("refresh_token", "");
                String[] refreshed;
                // When the stored ID token is missing or within 90 s of expiry, a refresh is
                // tried. If that fails, the token is emptied so the mcpKey, if any, takes over
                // below.
                if (refreshToken != null && !refreshToken.isEmpty()
                        && (refreshed = refreshIdToken(prefs)) != null && refreshed.length >= 3 && !refreshed[0].isEmpty()) {
                    refreshedIdToken = refreshed[0];
                    refreshedAccessToken = refreshed[1];
                    try {
                        refreshedExpiresAtMs = Long.parseLong(refreshed[2]);
                    } catch (Throwable ignored) {
                    }
                    token = refreshedIdToken;
                    usingIdToken = true;
                } else {
                    token = "";
                    refreshedIdToken = "";
                    refreshedAccessToken = "";
                    usingIdToken = false;
                }
            }
            // The mcpKey is the last-resort credential and is never treated as an ID token, so a
            // 401 with it does not trigger a refresh.
            if ((token == null || token.isEmpty()) && mcpKey != null && !mcpKey.isEmpty()) {
                token = mcpKey;
                usingIdToken = false;
            }
            if (token == null || token.isEmpty()) {
                return false;
            }
            String[] result = fetchSyncSnapshot(endpoint, token, now, network);
            int status = 0;
            try {
                status = Integer.parseInt(result[0]);
            } catch (Throwable ignored) {
            }
            // The fallback endpoint is tried only for non-200 results other than 401, and only
            // when it differs from the primary endpoint.
            if (status != 200 && fallbackEndpoint != null && !fallbackEndpoint.equals(endpoint) && status != 401) {
                result = fetchSyncSnapshot(fallbackEndpoint, token, now, network);
                try {
                    status = Integer.parseInt(result[0]);
                } catch (Throwable ignored) {
                }
            }
            // Status -1 means the request threw. When it went through a specific Network, it is
            // retried once on the default route against the primary endpoint.
            if (status == -1 && network != null) {
                result = fetchSyncSnapshot(endpoint, token, System.currentTimeMillis(), null);
                try {
                    status = Integer.parseInt(result[0]);
                } catch (Throwable ignored) {
                }
            }
            // On 401, the token is refreshed at most once, and only when the stored token was sent
            // as is. If the result is still 401, the mcpKey is tried unless it was already the
            // credential sent.
            if (status == 401) {
                if (usingIdToken && refreshedIdToken.isEmpty()) {
                    String[] refreshed = refreshIdToken(prefs);
                    if (refreshed != null && refreshed.length >= 3 && !refreshed[0].isEmpty()) {
                        refreshedIdToken = refreshed[0];
                        refreshedAccessToken = refreshed[1];
                        try {
                            refreshedExpiresAtMs = Long.parseLong(refreshed[2]);
                        } catch (Throwable ignored) {
                        }
                        result = fetchSyncSnapshot(endpoint, refreshedIdToken, System.currentTimeMillis(), network);
                        try {
                            status = Integer.parseInt(result[0]);
                        } catch (Throwable ignored) {
                        }
                    }
                }
                if (status == 401 && mcpKey != null && !mcpKey.isEmpty() && !mcpKey.equals(token)) {
                    result = fetchSyncSnapshot(endpoint, mcpKey, System.currentTimeMillis(), network);
                    try {
                        status = Integer.parseInt(result[0]);
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (status == 200) {
                String body = result[1];
                if (body != null && !body.isEmpty()) {
                    JSONObject snapshot = new JSONObject(result[1]);
                    JSONObject state = snapshot.optJSONObject("state");
                    JSONArray sets;
                    if (state != null) {
                        sets = state.optJSONArray("sets");
                    } else {
                        sets = snapshot.optJSONArray("sets");
                    }
                    // A 200 body with no sets array, under state or at the top level, counts as
                    // failure and does not advance last_bg_sync_ms.
                    if (sets == null) {
                        return false;
                    }
                    String activeMcpKey = snapshot.optString("activeMcpKey", "");
                    long fetchedAtMs = System.currentTimeMillis();
                    SharedPreferences.Editor editor = prefs.edit();
                    // last_bg_sync_ms is written only after a usable snapshot, so failed attempts
                    // never use up the throttle interval.
                    editor.putLong("last_bg_sync_ms", fetchedAtMs);
                    if (activeMcpKey != null && !activeMcpKey.isEmpty()) {
                        editor.putString("active_mcp_key", activeMcpKey);
                    }
                    editor.apply();
                    JSONObject payload = new JSONObject();
                    payload.put("fetchedAtMs", fetchedAtMs);
                    payload.put("trigger", trigger != null ? trigger : "bg");
                    // Refreshed tokens are added to the payload only when a refresh happened in
                    // this run.
                    if (refreshedIdToken != null && !refreshedIdToken.isEmpty()) {
                        payload.put("refreshedIdToken", refreshedIdToken);
                        payload.put("refreshedAccessToken", refreshedAccessToken != null ? refreshedAccessToken : "");
                        payload.put("refreshedExpiresAtMs", refreshedExpiresAtMs);
                    }
                    payload.put("snapshot", snapshot);
                    String payloadJson = payload.toString();
                    // The cache is written before delivery, so flushPendingSync can still hand the
                    // snapshot to a page that is not ready yet.
                    writeCachedSyncState(applicationContext, payloadJson);
                    Log.i("CKBgSync", "Background cloud sync OK (" + trigger + "): sets=" + sets.length() + " bytes="
                            + payloadJson.length());
                    deliverCloudSyncState(payloadJson);
                    return true;
                }
            }
            // result[2] carries the error tag from fetchSyncSnapshot, such as http_503 or
            // too_large, and is only used in the log line.
            if (result.length >= 3) {
                String error = result[2];
                if (error != null && !error.isEmpty()) {
                    errorSuffix = " [" + result[2] + "]";
                }
            }
            Log.w("CKBgSync", "Background cloud sync HTTP " + status + " (" + trigger + ")" + errorSuffix);
            return false;
        } catch (Throwable e) {
            Log.w("CKBgSync", "Background cloud sync error (" + trigger + "): " + e.getMessage());
            return false;
        } finally {
            bgSyncRunning.set(false);
        }
    }

    public static void showRestCompleteNotification(Context context, String exerciseName) {
        if (context == null) {
            return;
        }
        createNotificationChannels(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // The ongoing timer notification (1001) is removed before the completion one (1002) is
        // posted; startRestTimer cancels 1002 again.
        manager.cancel(1001);
        String name = truncateText(80, exerciseName, "");
        String title;
        if (name.isEmpty()) {
            title = "\ud83d\udd14 Rest Complete!";
        } else {
            title = "\ud83d\udd14 Rest Complete! \u00b7 ".concat(name);
        }
        Notification.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            builder = NotificationHelper.newAlertBuilder(context);
        } else {
            // Below SDK 26 there are no channels, so priority, defaults and vibration are set on
            // the notification itself.
            builder = new Notification.Builder(context);
            builder.setPriority(2);
            builder.setDefaults(5);
            builder.setVibrate(new long[]{0L, 300L, 120L, 300L, 120L, 450L});
        }
        builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle(title)
                .setContentText("Time for your next set").setTicker(title + " \u2014 Time for your next set")
                .setStyle(new Notification.BigTextStyle().bigText("Time for your next set").setBigContentTitle(title))
                .setWhen(System.currentTimeMillis()).setShowWhen(true).setAutoCancel(true).setOnlyAlertOnce(false)
                .setCategory("alarm").setVisibility(1).setContentIntent(mainActivityPendingIntent(context));
        manager.notify(1002, builder.build());
    }

    /**
     * Returns the in-memory snapshot if present, otherwise reads the cache file once under
     * cacheLock. A missing file is remembered as "". A file of 2 bytes or less, over 8 MiB, or
     * unreadable returns "" without being remembered, so a later call reads it again.
     */
    public static String readCachedSyncState(Context context) {
        String cached = cachedSyncState;
        if (cached != null) {
            return cached;
        }
        if (context == null) {
            return "";
        }
        Context applicationContext = context.getApplicationContext();
        synchronized (cacheLock) {
            // Re-checked under the lock, because another thread may have loaded or written the
            // value in the meantime.
            if (cachedSyncState != null) {
                return cachedSyncState;
            }
            File file = new File(applicationContext.getFilesDir(), "ck_bg_cloud_sync_cache.json");
            if (!file.exists() || !file.isFile()) {
                cachedSyncState = "";
                return "";
            }
            long length = file.length();
            if (length <= 2L || length > 8388608L) {
                return "";
            }
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                // The initial buffer is the file size capped at 256 KiB and grows as needed.
                ByteArrayOutputStream output = new ByteArrayOutputStream((int) Math.min(length, 262144L));
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    if (output.size() > 8388608) {
                        return "";
                    }
                }
                String content = new String(output.toByteArray(), StandardCharsets.UTF_8);
                cachedSyncState = content;
                return content;
            } catch (Throwable ignored) {
                return "";
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    /**
     * Exchanges the stored refresh token for a new ID token and stores the new values. Returns
     * {idToken, accessToken, expiresAtMs}, or null on missing credentials, a rejected URL, a
     * non-2xx reply or any parse error. The refresh token itself is never replaced.
     */
    public static String[] refreshIdToken(SharedPreferences preferences) {
        String refreshToken = preferences.getString("refresh_token", "");
        String clientId = preferences.getString("client_id", "");
        String idpUrl = "https://cognito-idp.us-east-1.amazonaws.com/";
        String configuredIdpUrl = preferences.getString("cognito_idp_url", "https://cognito-idp.us-east-1.amazonaws.com/");
        if (refreshToken == null || refreshToken.isEmpty() || clientId == null || clientId.isEmpty()) {
            return null;
        }
        if (configuredIdpUrl != null && configuredIdpUrl.startsWith("https://")) {
            idpUrl = configuredIdpUrl;
        }
        HttpURLConnection connection = null;
        OutputStream output = null;
        BufferedReader reader = null;
        try {
            JSONObject authParameters = new JSONObject();
            authParameters.put("REFRESH_TOKEN", refreshToken);
            JSONObject request = new JSONObject();
            request.put("AuthFlow", "REFRESH_TOKEN_AUTH");
            request.put("ClientId", clientId);
            request.put("AuthParameters", authParameters);
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            if (!isAllowedSyncUrl(idpUrl)) {
                return null;
            }
            connection = (HttpURLConnection) new URL(idpUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("Content-Type", "application/x-amz-json-1.1");
            connection.setRequestProperty("X-Amz-Target", "AWSCognitoIdentityProviderService.InitiateAuth");
            connection.setFixedLengthStreamingMode(body.length);
            output = connection.getOutputStream();
            output.write(body);
            output.flush();
            output.close();
            output = null;
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            if (inputStream == null) {
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            // Reading stops once about 256 KiB of characters are buffered. A longer reply is cut
            // off, fails to parse, and the method returns null.
            while ((read = reader.read(buffer)) != -1 && builder.length() < 262144) {
                builder.append(buffer, 0, read);
            }
            JSONObject authResult = new JSONObject(builder.toString()).optJSONObject("AuthenticationResult");
            if (authResult == null) {
                return null;
            }
            String idToken = authResult.optString("IdToken", "");
            if (idToken == null || idToken.isEmpty()) {
                return null;
            }
            String accessToken = authResult.optString("AccessToken", "");
            int expiresIn = authResult.optInt("ExpiresIn", 3600);
            long expiresAtMs = 0L;
            // Prefer the "exp" claim of the JWT payload over ExpiresIn
            try {
                int firstDot = idToken.indexOf('.');
                if (firstDot > 0) {
                    int payloadStart = firstDot + 1;
                    int secondDot = idToken.indexOf('.', payloadStart);
                    if (secondDot > payloadStart) {
                        byte[] payload = Base64.decode(idToken.substring(payloadStart, secondDot),
                                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                        long exp = new JSONObject(new String(payload, StandardCharsets.UTF_8)).optLong("exp", 0L);
                        if (exp > 0L) {
                            // exp is in seconds since the epoch; multiplying by 1000 gives the
                            // milliseconds used for expires_at_ms.
                            expiresAtMs = exp * 1000L;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            // Fallback expiry example: ExpiresIn 3600 gives now + 3,600,000 ms. Values below 300 s
            // are raised to 300 s.
            if (expiresAtMs <= 0L) {
                expiresAtMs = System.currentTimeMillis() + Math.max(300, expiresIn) * 1000L;
            }
            // If the reply has an empty AccessToken, the previously stored access token is kept.
            preferences.edit().putString("id_token", idToken)
                    .putString("access_token", accessToken != null && !accessToken.isEmpty() ? accessToken
                            : preferences.getString("access_token", ""))
                    .putLong("expires_at_ms", expiresAtMs).apply();
            return new String[]{idToken, accessToken != null ? accessToken : "", String.valueOf(expiresAtMs)};
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable ignored) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignored) {
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Writes the timer fields that finishRestTimer reads after a process restart. apply() updates
     * the in-memory prefs at once and writes to disk later.
     */
    public static void persistRestTimerState(Context context, boolean active, long endTimeMs, int totalSec, String exerciseName) {
        if (context == null) {
            return;
        }
        try {
            context.getSharedPreferences("ck_rest_timer_prefs", Context.MODE_PRIVATE).edit().putBoolean("timer_active", active)
                    .putLong("end_time_ms", endTimeMs).putInt("total_sec", totalSec)
                    .putString("exercise_name", exerciseName == null ? "" : exerciseName)
                    .remove("next_set_summary").apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keeps the 15-minute periodic job (4101) pending whenever the user is authenticated. When
     * leaving the foreground, it also sets a one-shot follow-up job (4102) plus a matching alarm.
     * Nothing is scheduled when the user is not authenticated.
     */
    public static void scheduleBackgroundSync(Context context, boolean leavingForeground) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        try {
            boolean scheduled = false;
            SharedPreferences prefs = applicationContext.getSharedPreferences("ck_bg_cloud_sync_prefs", Context.MODE_PRIVATE);
            if (!prefs.getBoolean("authenticated", false)) {
                return;
            }
            JobScheduler scheduler = (JobScheduler) applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            ComponentName component = new ComponentName(applicationContext, BackgroundCloudSyncJobService.class);
            if (scheduler == null) {
                return;
            }
            boolean periodicPending;
            try {
                periodicPending = scheduler.getPendingJob(4101) != null;
            } catch (Throwable ignored) {
                periodicPending = false;
            }
            if (!periodicPending) {
                try {
                    scheduler.schedule(new JobInfo.Builder(4101, component).setPeriodic(900000L)
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).build());
                } catch (Throwable e) {
                    // If the persisted build is rejected, the same job is scheduled without
                    // persistence.
                    try {
                        scheduler.schedule(new JobInfo.Builder(4101, component).setPeriodic(900000L)
                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (leavingForeground && !inForeground) {
                long now = System.currentTimeMillis();
                // Time away since last_fg_exit_wall_ms. When called from onStop this is about 0,
                // since the timestamp is written just before the call. A missing value counts as
                // 0, and a clock moved backwards is clamped to 0.
                long awayMs = Math.max(0L, now - prefs.getLong("last_fg_exit_wall_ms", now));
                boolean interactive;
                try {
                    PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
                    interactive = powerManager != null && powerManager.isInteractive();
                } catch (Throwable ignored) {
                    interactive = false;
                }
                // The follow-up sync gets less urgent the longer the app has been away
                long minLatencyMs = 180000L;
                long deadlineMs = 600000L;
                // Windows as earliest-latest. Screen on: away under 10 min gives 25-45 s, under 30
                // min gives 75-120 s, otherwise 180-300 s. Screen off: away under 30 min gives
                // 180-360 s, under 3 h gives 420-600 s, and beyond that there is no follow-up,
                // only the periodic job.
                if (interactive) {
                    if (awayMs < 600000L) {
                        minLatencyMs = 25000L;
                        deadlineMs = 45000L;
                    } else if (awayMs < 1800000L) {
                        minLatencyMs = 75000L;
                        deadlineMs = 120000L;
                    } else {
                        deadlineMs = 300000L;
                    }
                } else if (awayMs < 1800000L) {
                    deadlineMs = 360000L;
                } else if (awayMs < 10800000L) {
                    minLatencyMs = 420000L;
                } else {
                    minLatencyMs = -1L;
                    deadlineMs = -1L;
                }
                // Both values are -1 only for a long absence with the screen off, which skips the
                // follow-up job and the alarm.
                if (minLatencyMs > 0L) {
                    if (android.os.Build.VERSION.SDK_INT >= 28) {
                        try {
                            JobInfo.Builder builder = new JobInfo.Builder(4102, component).setMinimumLatency(minLatencyMs)
                                    .setOverrideDeadline(deadlineMs);
                            NetworkRequest.Builder networkRequest = new NetworkRequest.Builder().addCapability(12);
                            try {
                                networkRequest.removeCapability(15);
                            } catch (Throwable ignored) {
                            }
                            try {
                                networkRequest.removeCapability(14);
                            } catch (Throwable ignored) {
                            }
                            // If the network-request variant throws or is not accepted, scheduling
                            // falls back to the plain any-network constraint below.
                            if (scheduler.schedule(builder.setRequiredNetwork(networkRequest.build()).build()) == JobScheduler.RESULT_SUCCESS) {
                                scheduled = true;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    if (!scheduled) {
                        try {
                            scheduler.schedule(new JobInfo.Builder(4102, component).setMinimumLatency(minLatencyMs)
                                    .setOverrideDeadline(deadlineMs).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
                        } catch (Throwable ignored) {
                        }
                    }
                    // The alarm is set on the non-wakeup clock at the job's earliest time, with a
                    // 30 s window, so it is delivered when the device is next awake. Its action
                    // and request code 1005 must match cancelPendingSyncTriggers.
                    AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        long triggerAt = SystemClock.elapsedRealtime() + minLatencyMs;
                        Intent intent = new Intent(applicationContext, BackgroundSyncReceiver.class);
                        intent.setAction("com.talvifen.journal.ACTION_BG_CLOUD_SYNC_ALARM");
                        alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME, triggerAt, 30000L,
                                PendingIntent.getBroadcast(applicationContext, 1005, intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Schedules an expedited one-shot sync (job 4103) on SDK 31 and above when the user is
     * authenticated. Scheduling the same id again replaces any pending job.
     */
    public static void scheduleNetworkSyncJob(Context context) {
        if (context == null || android.os.Build.VERSION.SDK_INT < 31) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        try {
            if (!applicationContext.getSharedPreferences("ck_bg_cloud_sync_prefs", Context.MODE_PRIVATE)
                    .getBoolean("authenticated", false)) {
                return;
            }
            JobScheduler scheduler = (JobScheduler) applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) {
                return;
            }
            ComponentName component = new ComponentName(applicationContext, BackgroundCloudSyncJobService.class);
            try {
                JobInfo.Builder builder = ForegroundServiceHelper.expedite(new JobInfo.Builder(4103, component));
                NetworkRequest.Builder networkRequest = new NetworkRequest.Builder().addCapability(12);
                try {
                    networkRequest.removeCapability(15);
                } catch (Throwable ignored) {
                }
                try {
                    networkRequest.removeCapability(14);
                } catch (Throwable ignored) {
                }
                if (scheduler.schedule(builder.setRequiredNetwork(networkRequest.build()).build()) == JobScheduler.RESULT_SUCCESS) {
                    return;
                }
            } catch (Throwable ignored) {
            }
            // Reached when the network-request variant throws or is not accepted.
            scheduler.schedule(ForegroundServiceHelper.expedite(new JobInfo.Builder(4103, component))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets two alarms for the same end time. One is an in-process listener on elapsed realtime
     * that runs on the main handler; the other is a broadcast on wall-clock time. The earlier
     * listener is cancelled first, and the broadcast replaces the earlier one through the shared
     * request code 1003.
     */
    public static void scheduleRestAlarms(Context context, long endTimeMs, long elapsedEndMs, String exerciseName) {
        AlarmManager alarmManager;
        boolean exact;
        PendingIntent alarmIntent;
        try {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }
            AlarmCallback previous = restTimerAlarm;
            if (previous != null) {
                try {
                    alarmManager.cancel(previous);
                } catch (Throwable ignored) {
                }
            }
            restTimerAlarm = new AlarmCallback(context, exerciseName);
            int sdk = android.os.Build.VERSION.SDK_INT;
            // Below SDK 31 exact alarms are always used. From SDK 31 they are used only when
            // canScheduleExactAlarms allows them.
            exact = sdk < 31;
            if (sdk >= 31) {
                try {
                    exact = alarmManager.canScheduleExactAlarms();
                } catch (Throwable ignored) {
                    exact = false;
                }
            }
            alarmIntent = restAlarmPendingIntent(context, exerciseName);
        } catch (Throwable ignored) {
            return;
        }
        Handler handler = mainHandler;
        if (exact) {
            try {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedEndMs, "ck_rest_timer_alarm", restTimerAlarm, handler);
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endTimeMs, alarmIntent);
                return;
            } catch (Throwable ignored) {
            }
        }
        // The inexact path is also taken when the exact calls throw. It uses a 500 ms window and
        // the idle-allowed variant.
        try {
            alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedEndMs, 500L, "ck_rest_timer_alarm", restTimerAlarm, handler);
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endTimeMs, alarmIntent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Called before every notification is built. Once a channel exists, later calls do not change
     * its sound or vibration.
     */
    public static void createNotificationChannels(Context context) {
        if (android.os.Build.VERSION.SDK_INT < 26 || context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            NotificationHelper.removeLegacyChannel(manager);
            NotificationHelper.removeLegacyAlertChannel(manager);
            NotificationHelper.removeLegacyUploadChannel(manager);
        } catch (Throwable ignored) {
        }
        NotificationChannel timerChannel = NotificationHelper.newTimerChannel();
        NotificationHelper.applyTimerChannelDescription(timerChannel);
        NotificationHelper.applyTimerChannelSound(timerChannel);
        NotificationHelper.applyTimerChannelVibration(timerChannel);
        NotificationHelper.applyTimerChannelBadge(timerChannel);
        NotificationHelper.applyLockscreenVisibility(timerChannel);
        manager.createNotificationChannel(timerChannel);
        NotificationChannel alertChannel = NotificationHelper.newAlertChannel();
        NotificationHelper.applyAlertChannelDescription(alertChannel);
        NotificationHelper.applyAlertChannelVibration(alertChannel);
        // Same pattern as vibrateRestComplete and the pre-26 notification: 300 ms on, 120 off, 300
        // on, 120 off, 450 on.
        alertChannel.setVibrationPattern(new long[]{0L, 300L, 120L, 300L, 120L, 450L});
        NotificationHelper.applyAlertChannelLights(alertChannel);
        NotificationHelper.applyAlertChannelBypassDnd(alertChannel);
        NotificationHelper.applyAlertChannelBadge(alertChannel);
        NotificationHelper.applyLockscreenVisibility(alertChannel);
        try {
            // Falls back to the alarm tone when no notification tone is set.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
            if (soundUri != null) {
                alertChannel.setSound(soundUri, new AudioAttributes.Builder().setUsage(10).setContentType(4).build());
            }
        } catch (Throwable ignored) {
        }
        manager.createNotificationChannel(alertChannel);
    }

    public static void runBackgroundSyncAsync(Context context, String trigger, long minIntervalMs) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        boolean interactive = true;
        try {
            PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                interactive = powerManager.isInteractive();
            }
        } catch (Throwable ignored) {
        }
        // With the screen off on SDK 31 and above, the work is left to the expedited job rather
        // than the executor.
        if (!interactive && android.os.Build.VERSION.SDK_INT >= 31) {
            scheduleNetworkSyncJob(applicationContext);
            return;
        }
        try {
            syncExecutor.execute(new DelayedStartTask(applicationContext, trigger, minIntervalMs));
        } catch (Throwable ignored) {
        }
    }

    public static void vibrateRestComplete(Context context) {
        if (context == null) {
            return;
        }
        try {
            int sdk = android.os.Build.VERSION.SDK_INT;
            Vibrator vibrator = null;
            if (sdk >= 31) {
                VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vibratorManager != null) {
                    vibrator = vibratorManager.getDefaultVibrator();
                }
            }
            if (vibrator == null) {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                long[] timings = {0L, 300L, 120L, 300L, 120L, 450L};
                // Full amplitude on each on-segment and zero in the gaps. The -1 below means the
                // pattern does not repeat.
                int[] amplitudes = {0, 255, 0, 255, 0, 255};
                if (sdk >= 33) {
                    vibrator.vibrate(NotificationHelper.newWaveform(timings, amplitudes), VibrationHelper.alarmAttributes());
                } else if (sdk >= 26) {
                    vibrator.vibrate(NotificationHelper.newWaveform(timings, amplitudes),
                            new AudioAttributes.Builder().setUsage(4).setContentType(4).build());
                } else {
                    vibrator.vibrate(timings, -1);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the fallback for null or blank text. Otherwise it trims and keeps at most maxLength
     * chars; maxLength 5 on "  Bench press " gives "Bench".
     */
    public static String truncateText(int maxLength, String text, String fallback) {
        if (text != null && !text.trim().isEmpty()) {
            String trimmed = text.trim();
            return trimmed.length() > maxLength ? trimmed.substring(0, maxLength) : trimmed;
        }
        return fallback;
    }

    public static void writeCachedSyncState(Context context, String json) {
        if (json == null || json.isEmpty()) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        // Memory is updated first, so readers see the new snapshot even if the disk write below
        // fails.
        cachedSyncState = json;
        synchronized (cacheLock) {
            File file = new File(applicationContext.getFilesDir(), "ck_bg_cloud_sync_cache.json");
            File tmpFile = new File(applicationContext.getFilesDir(), "ck_bg_cloud_sync_cache.json.tmp");
            byte[] bytes;
            FileOutputStream tmpStream = null;
            try {
                bytes = json.getBytes(StandardCharsets.UTF_8);
                // The data is written to a temp file, synced, then renamed, so a crash midway
                // leaves the previous cache file whole.
                tmpStream = new FileOutputStream(tmpFile, false);
                tmpStream.write(bytes);
                tmpStream.flush();
                try {
                    tmpStream.getFD().sync();
                } catch (Throwable ignored) {
                }
                tmpStream.close();
            } catch (Throwable e) {
                if (tmpStream != null) {
                    try {
                        tmpStream.close();
                    } catch (Throwable ignored) {
                    }
                }
                // The temp file may be partial here, while the existing cache file is untouched.
                return;
            }
            try {
                if (tmpFile.renameTo(file)) {
                    return;
                }
            } catch (Throwable ignored) {
                return;
            }
            // Rename failed: overwrite the cache file in place
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(file, false);
                stream.write(bytes);
                stream.flush();
            } catch (Throwable e) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    tmpFile.delete();
                } catch (Throwable ignored) {
                }
                return;
            }
            try {
                stream.getFD().sync();
            } catch (Throwable ignored) {
            }
            try {
                stream.close();
            } catch (Throwable ignored) {
            }
            try {
                tmpFile.delete();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns true when the WebView must not load the URL itself. Only bundled asset pages and
     * https pages on workoutlog.example load inside the WebView.
     */
    public static boolean handleUrlLoading(MainActivity activity, String url) {
        if (url == null) {
            return true;
        }
        if (url.startsWith("file:///android_asset/")) {
            return false;
        }
        if (url.startsWith("data:application/pdf")) {
            activity.savePdf(url, "TalviFen_Form_Report.pdf");
            return true;
        }
        // These schemes outside the bundled assets are never loaded or opened.
        if (url.startsWith("file:") || url.startsWith("content:") || url.startsWith("javascript:")) {
            return true;
        }
        // SENDTO is tried first and VIEW second if it fails; the link is consumed either way.
        if (url.startsWith("mailto:")) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                return true;
            } catch (Exception e) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                }
                return true;
            }
        }
        try {
            if (url.startsWith("tel:")) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath() != null ? uri.getPath().toLowerCase() : "";
            if (scheme != null && ("talvifen".equalsIgnoreCase(scheme)
                    || "com.talvifen.journal".equalsIgnoreCase(scheme)
                    || "ck-custom".equalsIgnoreCase(scheme))) {
                activity.pendingDeepLink = url;
                activity.deliverPendingDeepLink();
                return true;
            }
            // Checkout and PDF links on the same host open outside the WebView.
            if ("https".equalsIgnoreCase(scheme) && host != null
                    && (host.equalsIgnoreCase("workoutlog.example") || host.equalsIgnoreCase("www.workoutlog.example"))) {
                // Own pages stay in the WebView unless they lead to checkout or a PDF download
                if (!path.startsWith("/billing/checkout") && !url.contains("format=pdf")
                        && !url.contains("action=download_form_pdf")
                        && !url.contains("action=download_day_report_pdf")
                        && !url.contains("action=download_exercise_report_pdf")
                        && !url.endsWith(".pdf")) {
                    return false;
                }
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
            // Remaining non-http(s) schemes are dropped, while http and https links to other hosts
            // open externally.
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return true;
            }
            // A failure to start an activity is swallowed, and the URL is still consumed.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
        }
        return true;
    }

    public static void postJsCallback(String callbackName, String payload) {
        mainHandler.post(new JsCallbackTask(callbackName, payload));
    }

    public static Notification buildUploadNotification(Context context, String status) {
        createNotificationChannels(context);
        // The status shown is cut to 120 chars, and a blank status shows the default line.
        String text = truncateText(120, status, "Uploading & analyzing workout video...");
        int sdk = android.os.Build.VERSION.SDK_INT;
        Notification.Builder builder;
        if (sdk >= 26) {
            builder = NotificationHelper.newLiveTimerBuilder(context);
        } else {
            builder = new Notification.Builder(context);
            builder.setPriority(-1);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("TalviFen \u00b7 Video Form Check").setContentText(text).setOngoing(true)
                .setOnlyAlertOnce(true).setContentIntent(mainActivityPendingIntent(context));
        builder.setCategory("progress").setVisibility(1);
        if (sdk >= 31) {
            ForegroundServiceHelper.setImmediateForegroundBehavior(builder);
        }
        return builder.build();
    }

    /**
     * Replaces any running timer. The tick task, both alarms and a leftover completion
     * notification (1002) are cleared first.
     */
    public static synchronized void startRestTimer(Context context, int totalSec, long endTimeMs, String exerciseName) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        Handler handler = mainHandler;
        RestTimerTicker ticker = restTimerTickTask;
        handler.removeCallbacks(ticker);
        cancelRestAlarms(applicationContext);
        NotificationManager manager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(1002);
        }
        // Example: an endTimeMs 90 s ahead gives remainingMs 90000, a wake lock of 105000 ms and a
        // first tick after 250 ms. An end time already past is treated as 1000 ms remaining.
        long remainingMs = Math.max(1000L, endTimeMs - System.currentTimeMillis());
        restTimerTotalSec = Math.max(1, totalSec);
        restTimerEndMs = endTimeMs;
        // The elapsed-realtime deadline is derived from the wall-clock remaining time, so later
        // wall-clock changes do not shift the in-process alarm.
        restTimerElapsedDeadline = SystemClock.elapsedRealtime() + remainingMs;
        restTimerExerciseName = truncateText(80, exerciseName, "");
        restTimerActive = true;
        // Persisted before the alarms are set, so finishRestTimer can still see the timer as
        // active after the process is recreated.
        persistRestTimerState(applicationContext, true, restTimerEndMs, restTimerTotalSec, restTimerExerciseName);
        acquireRestTimerWakeLock(applicationContext, 15000L + remainingMs);
        Notification notification = buildRestTimerNotification(applicationContext, restTimerEndMs, restTimerExerciseName);
        if (manager != null) {
            manager.notify(1001, notification);
        }
        scheduleRestAlarms(applicationContext, restTimerEndMs, restTimerElapsedDeadline, restTimerExerciseName);
        handler.postDelayed(ticker, Math.min(250L, remainingMs));
    }

    /**
     * True only for bundled asset pages or https pages on workoutlog.example. The live WebView URL
     * is read only on the main thread; other threads use the last cached currentUrl.
     */
    public static boolean isTrustedPage(MainActivity activity) {
        if (activity.webView == null) {
            return false;
        }
        String url = activity.currentUrl;
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                String liveUrl = activity.webView.getUrl();
                if (liveUrl != null && !liveUrl.isEmpty()) {
                    activity.currentUrl = liveUrl;
                    url = liveUrl;
                }
            }
        } catch (Throwable ignored) {
        }
        if (url == null) {
            return false;
        }
        if (url.startsWith("file:///android_asset/")) {
            return true;
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(scheme) || host == null) {
                return false;
            }
            return host.equalsIgnoreCase("workoutlog.example") || host.equalsIgnoreCase("www.workoutlog.example");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Synchronized with acquireUploadLocks, so a release cannot interleave with a fresh acquire.
     */
    public static synchronized void releaseUploadLocks() {
        try {
            PowerManager.WakeLock wakeLock = videoUploadWakeLock;
            if (wakeLock != null && wakeLock.isHeld()) {
                videoUploadWakeLock.release();
            }
        } catch (Throwable ignored) {
        }
        try {
            WifiManager.WifiLock wifiLock = videoUploadWifiLock;
            if (wifiLock != null && wifiLock.isHeld()) {
                videoUploadWifiLock.release();
            }
        } catch (Throwable ignored) {
        }
    }

    public static void copyToClipboard(MainActivity activity, String label, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                String clipLabel = truncateText(80, label, "TalviFen");
                if (text != null) {
                    // Text is cut to 524,288 chars, and null text becomes an empty clip.
                    if (text.length() > 524288) {
                        text = text.substring(0, 524288);
                    }
                } else {
                    text = "";
                }
                clipboard.setPrimaryClip(ClipData.newPlainText(clipLabel, text));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns a JSON stream of evenly spaced JPEG frames. It returns "" when the URI can't be
     * resolved, the video is 300 ms or shorter, fewer than 6 frames decode, or anything throws.
     * The retriever is released in every case.
     */
    public static String extractVideoFrames(MainActivity activity, int batchIndex, String fileName, long fileSize,
                                            int requestedFrameCount, String metaJson) {
        String name = fileName != null ? fileName.trim() : "";
        Uri uri = activity.resolveVideoUri(name, fileSize, batchIndex);
        if (uri == null) {
            return "";
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(activity, uri);
            String durationValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long durationMs = durationValue != null ? Long.parseLong(durationValue) : 0L;
            if (durationMs <= 300L) {
                return "";
            }
            // The duration used for spacing is clamped to 1.5-180 s. A 1 s clip is sampled as if
            // it were 1.5 s long, and nothing past 180 s is taken.
            double durationSec = Math.min(180.0, Math.max(1.5, durationMs / 1000.0));
            String widthValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotationValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            int videoWidth = widthValue != null ? Integer.parseInt(widthValue) : 480;
            int videoHeight = heightValue != null ? Integer.parseInt(heightValue) : 270;
            int rotation = 0;
            if (rotationValue != null) {
                try {
                    rotation = Integer.parseInt(rotationValue.trim());
                } catch (Throwable ignored) {
                    rotation = 0;
                }
            }
            // Width and height are swapped for 90 and 270 degree rotation, so scaling works on the
            // upright sides.
            if (rotation == 90 || rotation == 270) {
                int swap = videoHeight;
                videoHeight = videoWidth;
                videoWidth = swap;
            }
            double maxSide = durationSec > 45.0 ? 320 : 352;
            // Example: 1920x1080 at 30 s gives maxSide 352, scale 0.1833 and frames of 352x198.
            // Sizes are rounded to even numbers with a 64 px floor, and smaller videos are never
            // scaled up.
            double scale = Math.min(1.0, maxSide / Math.max(1, Math.max(videoWidth, videoHeight)));
            int frameWidth = Math.max(64, (int) Math.round(videoWidth * scale / 2.0) * 2);
            int frameHeight = Math.max(64, (int) Math.round(videoHeight * scale / 2.0) * 2);
            // The target is about 4 frames per second. A 30 s video gets 120 frames and a 5 s one
            // gets 20; clips of 9 s or less stay within 20-36, longer ones within 36-150. A
            // requested count is honoured only within 18-150.
            double framesGuess = 4.0 * durationSec;
            int defaultFrameCount = (int) (durationSec > 9.0 ? Math.min(150L, Math.max(36L, Math.round(framesGuess)))
                    : Math.min(36L, Math.max(20L, Math.round(framesGuess))));
            int frameCount = Math.max(18, Math.min(150,
                    requestedFrameCount >= 18 && requestedFrameCount <= 150 ? requestedFrameCount : defaultFrameCount));
            int jpegQuality = durationSec > 45.0 ? 50 : 56;
            JSONArray frames = new JSONArray();
            long previousHash = Long.MIN_VALUE;
            int totalChars = 0;
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                int lastIndex = frameCount - 1;
                // Frames span from 0.04 s to the end minus 0.04 s. With 120 frames over 30 s, the
                // first is at 0.04 s and the last at 29.96 s.
                double timeSec = (double) frameIndex / Math.max(1, lastIndex) * Math.max(1.2, durationSec - 0.08) + 0.04;
                long timeUs = Math.round(1E06 * timeSec);
                Bitmap bitmap = null;
                try {
                    if (android.os.Build.VERSION.SDK_INT >= 27) {
                        bitmap = FrameThumbnails.scaledFrameClosest(retriever, timeUs, frameWidth, frameHeight);
                        if (bitmap == null) {
                            bitmap = FrameThumbnails.scaledFrameClosestSync(retriever, timeUs, frameWidth, frameHeight);
                        }
                    } else {
                        Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
                        if (frame == null) {
                            frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        }
                        if (frame != null) {
                            bitmap = Bitmap.createScaledBitmap(frame, frameWidth, frameHeight, true);
                            if (bitmap != frame) {
                                frame.recycle();
                            }
                        }
                    }
                    if (bitmap != null) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        // FNV-1a style hash over a 4x4 pixel grid to skip repeated frames
                        long hash = 1469598103934665603L;
                        if (width >= 4 && height >= 4) {
                            for (int row = 0; row < 4; row++) {
                                int y = Math.min(height - 1, (row * 2 + 1) * height / 8);
                                for (int column = 0; column < 4; column++) {
                                    hash = 1099511628211L * (hash
                                            ^ bitmap.getPixel(Math.min(width - 1, (column * 2 + 1) * width / 8), y));
                                }
                            }
                        }
                        // The first and last frames are always kept. A middle frame is dropped
                        // only when its hash equals that of the last kept frame.
                        boolean duplicate = frameIndex > 0 && frameIndex < lastIndex && width >= 4 && height >= 4
                                && hash == previousHash;
                        if (!duplicate) {
                            previousHash = hash;
                            ByteArrayOutputStream stream = new ByteArrayOutputStream(32768);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);
                            String encoded = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                            JSONObject frameJson = new JSONObject();
                            frameJson.put("t", Math.round(timeSec * 1000.0) / 1000.0);
                            String dataUrl = "data:image/jpeg;base64," + encoded;
                            frameJson.put("jpegBase64", dataUrl);
                            frames.put(frameJson);
                            totalChars += dataUrl.length();
                        }
                    }
                } catch (Throwable ignored) {
                }
                // The bitmap is recycled in every case, including after a compression failure, so
                // memory does not pile up across up to 150 frames.
                if (bitmap != null) {
                    try {
                        bitmap.recycle();
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (frames.length() < 6) {
                return "";
            }
            // Thin out evenly when the encoded frames get too large
            JSONArray output = frames;
            int targetCount;
            // Example: 120 frames totalling 12,000,000 chars give a target of floor(120 × 8.4e6 /
            // 12e6) = 84, never below 28. The kept frames are evenly spaced and include the first
            // and last.
            if (totalChars > 9000000 && frames.length() > 28 && (targetCount = Math.max(28,
                    (int) Math.floor(frames.length() * 8.4E06 / Math.max(1.0, totalChars)))) < frames.length()) {
                output = new JSONArray();
                int length = frames.length();
                for (int i = 0; i < targetCount; i++) {
                    int last = length - 1;
                    output.put(frames.get(Math.min(last, (int) Math.round((double) i * last / Math.max(1, targetCount - 1)))));
                }
            }
            // fps reflects the frames actually returned; 84 frames over 30 s gives 2.8.
            double fps = Math.round(output.length() / durationSec * 100.0) / 100.0;
            JSONObject result = new JSONObject();
            result.put("format", "ck_tier1_video_stream_v1");
            result.put("fps", fps);
            result.put("durationSec", Math.round(durationSec * 1000.0) / 1000.0);
            result.put("width", frameWidth);
            result.put("height", frameHeight);
            result.put("originalFileName", name);
            result.put("originalFileSize", Math.max(0L, fileSize));
            // Only these four fields are copied from metaJson, and malformed JSON is ignored.
            if (metaJson != null && !metaJson.isEmpty()) {
                try {
                    JSONObject meta = new JSONObject(metaJson);
                    if (meta.has("videoRecordedAtIso")) {
                        result.put("videoRecordedAtIso", meta.optString("videoRecordedAtIso"));
                    }
                    if (meta.has("videoDate")) {
                        result.put("videoDate", meta.optString("videoDate"));
                    }
                    if (meta.has("videoTime")) {
                        result.put("videoTime", meta.optString("videoTime"));
                    }
                    if (meta.has("videoLastModifiedMs")) {
                        result.put("videoLastModifiedMs", meta.optLong("videoLastModifiedMs"));
                    }
                } catch (Throwable ignored) {
                }
            }
            result.put("frames", output);
            return result.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            try {
                retriever.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Up to 3 attempts: 2xx succeeds, and 4xx stops at once. A 5xx or an exception retries after
     * 450 ms, then 900 ms. Only https URLs with non-empty bodies are sent.
     */
    public static boolean putWithRetry(MainActivity activity, String url, String contentType, byte[] body) {
        if (url == null || !url.startsWith("https://") || body == null || body.length == 0) {
            return false;
        }
        for (int attempt = 0; attempt < 3; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setConnectTimeout(25000);
                connection.setReadTimeout(60000);
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type",
                        contentType != null && !contentType.isEmpty() ? contentType : "application/json");
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(body);
                outputStream.flush();
                outputStream.close();
                int responseCode = connection.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    return true;
                }
                // Client errors are not retried
                if (responseCode >= 400 && responseCode < 500) {
                    return false;
                }
            } catch (Throwable ignored) {
            } finally {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (attempt < 2) {
                try {
                    Thread.sleep((attempt + 1) * 450L);
                } catch (Throwable ignored) {
                }
            }
        }
        return false;
    }

    public static void runDefaultBack(MainActivity activity) {
        activity.superOnBackPressed();
    }

    public static void acquireRestTimerWakeLock(Context context, long timeoutMs) {
        if (context == null) {
            return;
        }
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return;
            }
            if (restTimerWakeLock == null) {
                restTimerWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "talvifen:rest_timer_wl");
                // Not reference-counted, so each acquire resets the timeout and one release frees
                // the lock. The timeout is never below 3 s.
                restTimerWakeLock.setReferenceCounted(false);
            }
            restTimerWakeLock.acquire(Math.max(3000L, timeoutMs));
        } catch (Throwable ignored) {
        }
    }

    public static synchronized void acquireUploadLocks(Context context) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        try {
            PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                if (videoUploadWakeLock == null) {
                    videoUploadWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TalviFen:VideoUploadWakeLock");
                    videoUploadWakeLock.setReferenceCounted(false);
                }
                // The wake lock expires on its own after 25 minutes (1,500,000 ms). The Wi-Fi lock
                // has no timeout and is held until releaseUploadLocks.
                videoUploadWakeLock.acquire(1500000L);
            }
        } catch (Throwable ignored) {
        }
        try {
            WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                if (videoUploadWifiLock == null) {
                    videoUploadWifiLock = wifiManager.createWifiLock(android.os.Build.VERSION.SDK_INT >= 29 ? 4 : 3,
                            "TalviFen:VideoUploadWifiLock");
                    videoUploadWifiLock.setReferenceCounted(false);
                }
                if (!videoUploadWifiLock.isHeld()) {
                    videoUploadWifiLock.acquire();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static Notification buildRestTimerNotification(Context context, long endTimeMs, String exerciseName) {
        createNotificationChannels(context);
        String name = truncateText(80, exerciseName, "");
        String title = name.isEmpty() ? "\u23f1 Rest" : "\u23f1 Rest \u00b7 ".concat(name);
        int sdk = android.os.Build.VERSION.SDK_INT;
        Notification.Builder builder;
        if (sdk >= 26) {
            builder = NotificationHelper.newLiveTimerBuilder(context);
        } else {
            builder = new Notification.Builder(context);
            builder.setPriority(0);
        }
        // The chronometer counts down toward endTimeMs, so the shown time keeps running without
        // further updates.
        builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle("\u23f1 Rest \u00b7 ".concat(name))
                .setContentTitle(title).setContentText("Tap to return to TalviFen").setOngoing(true)
                .setOnlyAlertOnce(true).setUsesChronometer(true).setWhen(endTimeMs).setShowWhen(true).setCategory("progress")
                .setVisibility(1).setContentIntent(mainActivityPendingIntent(context));
        builder.setChronometerCountDown(true);
        if (sdk >= 31) {
            try {
                ForegroundServiceHelper.setImmediateForegroundBehavior(builder);
            } catch (Throwable ignored) {
            }
        }
        return builder.build();
    }

    /**
     * Cancels only the foreground-exit follow-up, job 4102 and its alarm; the periodic and
     * expedited jobs stay. The intent action, receiver and request code must equal those used when
     * the alarm was set, or nothing is cancelled.
     */
    public static void cancelPendingSyncTriggers(Context context) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        try {
            JobScheduler scheduler = (JobScheduler) applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                scheduler.cancel(4102);
            }
        } catch (Throwable ignored) {
        }
        try {
            AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                Intent intent = new Intent(applicationContext, BackgroundSyncReceiver.class);
                intent.setAction("com.talvifen.journal.ACTION_BG_CLOUD_SYNC_ALARM");
                alarmManager.cancel(PendingIntent.getBroadcast(applicationContext, 1005, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        } catch (Throwable ignored) {
        }
    }

    public static void cancelRestAlarms(Context context) {
        if (context == null) {
            return;
        }
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                AlarmCallback callback = restTimerAlarm;
                if (callback != null) {
                    try {
                        alarmManager.cancel(callback);
                    } catch (Throwable ignored) {
                    }
                    restTimerAlarm = null;
                }
                alarmManager.cancel(restAlarmPendingIntent(context, restTimerExerciseName));
            }
        } catch (Throwable ignored) {
        }
    }

    public static void clearCloudSyncData(Context context) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        // Set to "" rather than null. flushPendingSync then neither reloads from disk nor delivers
        // anything, and readCachedSyncState returns "" at once.
        cachedSyncState = "";
        try {
            applicationContext.getSharedPreferences("ck_bg_cloud_sync_prefs", Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Throwable ignored) {
        }
        synchronized (cacheLock) {
            try {
                File file = new File(applicationContext.getFilesDir(), "ck_bg_cloud_sync_cache.json");
                if (file.exists()) {
                    file.delete();
                }
                File tmpFile = new File(applicationContext.getFilesDir(), "ck_bg_cloud_sync_cache.json.tmp");
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
            } catch (Throwable ignored) {
            }
        }
        // All three sync jobs are cancelled here; the follow-up alarm is cancelled after.
        try {
            JobScheduler scheduler = (JobScheduler) applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                scheduler.cancel(4101);
                scheduler.cancel(4102);
                scheduler.cancel(4103);
            }
        } catch (Throwable ignored) {
        }
        cancelPendingSyncTriggers(applicationContext);
    }

    /**
     * May be reached from the in-process alarm, the broadcast alarm and onResume for the same
     * timer. Only the first call that finds the timer active, in memory or in prefs, does the
     * work. It is synchronized together with startRestTimer.
     */
    public static synchronized void finishRestTimer(Context context, String exerciseName) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        // While the timer is live, its stored name wins over the caller's. Otherwise the persisted
        // name is used when present.
        if (restTimerActive) {
            exerciseName = restTimerExerciseName;
        }
        boolean persistedActive = false;
        try {
            SharedPreferences prefs = applicationContext.getSharedPreferences("ck_rest_timer_prefs", Context.MODE_PRIVATE);
            persistedActive = prefs.getBoolean("timer_active", false);
            if (!restTimerActive && prefs.contains("exercise_name")) {
                exerciseName = prefs.getString("exercise_name", exerciseName != null ? exerciseName : restTimerExerciseName);
            } else if (exerciseName == null) {
                exerciseName = prefs.getString("exercise_name", restTimerExerciseName);
            }
        } catch (Throwable ignored) {
        }
        // Neither memory nor prefs report an active timer, so a repeated call causes no second
        // vibration or notification.
        if (!restTimerActive && !persistedActive) {
            return;
        }
        restTimerActive = false;
        restTimerEndMs = 0L;
        restTimerElapsedDeadline = 0L;
        Handler handler = mainHandler;
        handler.removeCallbacks(restTimerTickTask);
        cancelRestAlarms(applicationContext);
        persistRestTimerState(applicationContext, false, 0L, restTimerTotalSec, exerciseName);
        // The requested 2000 ms is raised to the 3000 ms minimum in acquireRestTimerWakeLock. This
        // keeps the CPU awake for the vibration and notification that follow.
        acquireRestTimerWakeLock(applicationContext, 2000L);
        vibrateRestComplete(applicationContext);
        showRestCompleteNotification(applicationContext, exerciseName);
        if (restTimerService != null) {
            restTimerService.onRestFinished();
        }
        if (activeInstance != null && activeInstance.webView != null) {
            handler.post(new RestTimerTicker(0));
        }
        handler.postDelayed(new BridgeTask(applicationContext, 1), 1600L);
    }

    /**
     * Request code 1003 and the action identify this alarm. Extras are not part of PendingIntent
     * matching, so cancelRestAlarms matches it whatever exercise name it passes, and
     * FLAG_UPDATE_CURRENT refreshes the extras on each schedule.
     */
    public static PendingIntent restAlarmPendingIntent(Context context, String exerciseName) {
        Intent intent = new Intent(context, RestAlarmReceiver.class);
        intent.setAction("com.talvifen.journal.ACTION_REST_TIMER_EXPIRED");
        intent.putExtra("extra_exercise_name", exerciseName == null ? "" : exerciseName);
        intent.putExtra("extra_next_set_summary", "");
        return PendingIntent.getBroadcast(context, 1003, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent mainActivityPendingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // With these flags an existing activity receives the intent in onNewIntent, rather than a
        // new one stacking on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Rebuilds the batch from prefs only when the in-memory batch or lookup is empty. Name, size
     * and digits keys appear only for rows that carry a fileName or fileSize.
     */
    public static void restoreBatchUris(Context context) {
        if (context == null) {
            return;
        }
        Uri[] current = batchUris;
        if (current != null && current.length > 0 && !uriLookup.isEmpty()) {
            return;
        }
        try {
            String json = context.getSharedPreferences("ck_rest_timer_prefs", Context.MODE_PRIVATE)
                    .getString("cached_batch_uris_json_v1", "");
            if (json == null || json.isEmpty()) {
                return;
            }
            JSONArray cached = new JSONArray(json);
            if (cached.length() == 0) {
                return;
            }
            Uri[] restored = new Uri[cached.length()];
            JSONArray meta = new JSONArray();
            for (int i = 0; i < cached.length(); i++) {
                JSONObject row = cached.optJSONObject(i);
                if (row == null) {
                    continue;
                }
                String uriString = row.optString("uri", "");
                if (uriString == null || uriString.isEmpty()) {
                    continue;
                }
                Uri uri = Uri.parse(uriString);
                // Positions are kept, so restored[i] lines up with batchIndex i even when earlier
                // rows are skipped.
                restored[i] = uri;
                if (i == 0) {
                    uriLookup.put("__latest__", uri);
                }
                uriLookup.put("index:" + i, uri);
                String rowFileName = row.optString("fileName", "");
                long rowFileSize = row.optLong("fileSize", 0L);
                long lastModifiedMs = row.optLong("lastModifiedMs", 0L);
                if (rowFileName != null && !rowFileName.isEmpty()) {
                    uriLookup.put(rowFileName, uri);
                    uriLookup.put("lower:" + rowFileName.toLowerCase(), uri);
                    String digits = rowFileName.replaceAll("^.*?([0-9]{4,})(?:\\.[A-Za-z0-9]+)?$", "$1");
                    if (digits != null && digits.matches("^[0-9]{4,}$")) {
                        uriLookup.put("digits:" + digits, uri);
                    }
                    if (rowFileSize > 0L) {
                        uriLookup.put(rowFileName + ":" + rowFileSize, uri);
                    }
                }
                if (rowFileSize > 0L) {
                    uriLookup.put("size:" + rowFileSize, uri);
                }
                JSONObject entry = new JSONObject();
                entry.put("batchIndex", i);
                entry.put("fileName", rowFileName == null ? "" : rowFileName);
                entry.put("fileSize", rowFileSize);
                entry.put("lastModifiedMs", lastModifiedMs);
                meta.put(entry);
            }
            batchUris = restored;
            // The JSON for the page omits the URIs and carries only index and metadata.
            batchUrisJson = meta.toString();
        } catch (Throwable ignored) {
        }
    }

    public static void registerSystemReceivers(Context context) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        // Runs once per process. It uses the application context, so the receiver and network
        // callback outlive any one activity.
        if (!receiversRegistered.compareAndSet(false, true)) {
            return;
        }
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            ScreenStateReceiver receiver = new ScreenStateReceiver(applicationContext);
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                NotificationHelper.registerReceiverWithFlags(applicationContext, receiver, filter);
            } else {
                applicationContext.registerReceiver(receiver, filter);
            }
        } catch (Throwable ignored) {
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.registerDefaultNetworkCallback(new NetworkAvailableCallback(applicationContext));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A static helper cannot call super, so this forwards to the default Activity back handling.
     */
    private void superOnBackPressed() {
        super.onBackPressed();
    }
}
