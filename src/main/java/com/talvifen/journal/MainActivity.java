/*
 * Hosts the app's single-page UI in a WebView loaded from bundled assets, and backs it with native
 * features that the page reaches through a JavaScript bridge and that answer through page
 * callbacks. Most state is static so the nested job service, receivers and foreground services can
 * use it without an activity: rest-timer fields mirrored into SharedPreferences, picked video URIs
 * with a lookup map, upload flags and locks, and a cloud-sync snapshot held in memory and in a
 * file. Lifecycle methods schedule and cancel background sync work, and runBackgroundCloudSync
 * fetches the snapshot over HTTPS, refreshing tokens when needed, then caches it and hands it to
 * the page. The rest timer runs through startRestTimer, two alarms and finishRestTimer, while
 * HealthConnectApi34Helper reads health metrics and writes workout and weight records on API 34
 * and above.
 */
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
import android.net.NetworkCapabilities;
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

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.RecordIdFilter;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.BodyFatRecord;
import android.health.connect.datatypes.ExerciseSegment;
import android.health.connect.datatypes.ExerciseSegmentType;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.ExerciseSessionType;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;
import android.health.connect.datatypes.HeightRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.RestingHeartRateRecord;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.health.connect.datatypes.WeightRecord;
import android.health.connect.datatypes.units.Mass;
import android.health.connect.datatypes.units.Percentage;
import android.os.IBinder;
import android.provider.Settings;
import com.talvifen.journal.internal.ActiveCaloriesReader;
import com.talvifen.journal.internal.BackgroundTask;
import com.talvifen.journal.internal.BodyFatReadCallback;
import com.talvifen.journal.internal.CloudSyncJobRunnable;
import com.talvifen.journal.internal.ExerciseSessionReader;
import com.talvifen.journal.internal.ExternalCaloriesCollector;
import com.talvifen.journal.internal.HealthMetricsReader;
import com.talvifen.journal.internal.HeartRateSampleCollector;
import com.talvifen.journal.internal.HeightReadCallback;
import com.talvifen.journal.internal.HrvReader;
import com.talvifen.journal.internal.IgnoreResultCallback;
import com.talvifen.journal.internal.RecordsPageCallback;
import com.talvifen.journal.internal.RestingHeartRateReader;
import com.talvifen.journal.internal.SleepRecordMapper;
import com.talvifen.journal.internal.SleepRecordSink;
import com.talvifen.journal.internal.TimeMargins;
import com.talvifen.journal.internal.TimeSpans;
import com.talvifen.journal.internal.WatchWorkoutScanCallback;
import com.talvifen.journal.internal.WeightReadCallback;
import com.talvifen.journal.internal.WorkoutDeleteCallback;
import com.talvifen.journal.internal.WorkoutExportCallback;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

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

/**
 * Single activity that owns the WebView. Instance fields describe this screen, while the static
 * fields below are process-wide and outlive it, with activeInstance pointing at whichever instance
 * was last created, started or resumed.
 */
public class MainActivity extends Activity {

    /**
     * Request code matched in onActivityResult; a result with any other code, or one arriving when
     * no WebView file request is pending, is ignored.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 2001;
    /**
     * Main-looper handler shared by static methods, services and receivers. uiHandler is the same
     * object, so callbacks removed through one are removed through the other.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Three fixed-size pools are built in the static block: io with 3 threads, upload with 9 and
     * sync with 1. Core and maximum sizes are equal and the queues are unbounded, so surplus tasks
     * wait in the queue instead of adding threads.
     */
    public static final ThreadPoolExecutor ioExecutor;

    public WebView webView;
    public ValueCallback<Uri[]> filePathCallback;
    public volatile String acceptType = "*/*";
    public final Handler uiHandler = mainHandler;
    /**
     * Stays false until the page is marked ready outside this file. While false, deep links stay
     * pending and onStart and onResume skip sync delivery; onCreate resets it because a new
     * WebView is built there.
     */
    public volatile boolean webReady = false;
    /**
     * Deep link waiting for the page. handleIntent and handleUrlLoading set it, and
     * deliverPendingDeepLink clears it once it posts the link.
     */
    public volatile String pendingDeepLink = null;
    /**
     * Last known page URL. isTrustedPage replaces it with the WebView's live URL when called on
     * the main thread and otherwise relies on this copy.
     */
    public volatile String currentUrl = "file:///android_asset/www/index.html";
    public FrameLayout rootLayout;
    /**
     * Tickers posted on uiHandler by the lifecycle methods. Each post of heartbeatTask or idleTask
     * is preceded by a removeCallbacks for the same task, so at most one queued copy of either
     * exists.
     */
    public final PeriodicTicker heartbeatTask = new PeriodicTicker(this, 1);
    public final PeriodicTicker idleTask = new PeriodicTicker(this, 2);
    public final PeriodicTicker batchWakeTask = new PeriodicTicker(this, 5);
    /**
     * Wall-clock creation time. onResume skips the health-status refresh during the first 5
     * seconds after it.
     */
    public long createdAtMs = 0L;

    /**
     * Set by each service in onCreate and onStartCommand, and cleared in its onDestroy only when
     * the field still points at that same instance.
     */
    public static volatile RestTimerService restTimerService;
    public static volatile VideoUploadService videoUploadService;

    /**
     * restTimerTickTask is posted by startRestTimer and removed by startRestTimer and
     * finishRestTimer. uploadTimeoutTask is reposted 20 seconds after each video pick.
     */
    public static final RestTimerTicker restTimerTickTask = new RestTimerTicker(2);
    public static final RestTimerTicker uploadTimeoutTask = new RestTimerTicker(1);
    /**
     * String-keyed index of picked URIs, filled by onActivityResult and restoreBatchUris and read
     * by resolveVideoUri. Keys include "__latest__", "index:N", "seg:<segment>", "digits:<n>",
     * "<n>.mp4", the file name, "lower:<name>", "<name>:<size>" and "size:<size>"; a later put for
     * the same key overwrites the earlier one.
     */
    public static final ConcurrentHashMap uriLookup = new ConcurrentHashMap();
    /**
     * Key/value strings handed to the page by flushUploadResults whenever onResume finds the map
     * non-empty; this file only reads it.
     */
    public static final ConcurrentHashMap pendingUploadResults = new ConcurrentHashMap();

    /**
     * Rest-timer state shared by the activity, RestTimerService and the alarm receivers.
     * restTimerEndMs is wall-clock time, while restTimerElapsedDeadline is on the elapsedRealtime
     * clock, so the in-process alarm is not moved by wall-clock changes. persistRestTimerState
     * mirrors the state into SharedPreferences for use after the process restarts.
     */
    public static volatile boolean restTimerActive = false;
    public static volatile long restTimerEndMs = 0L;
    public static volatile long restTimerElapsedDeadline = 0L;
    /**
     * Default length in seconds, used by RestTimerService when neither the intent nor the saved
     * preferences supply one.
     */
    public static volatile int restTimerTotalSec = 90;
    public static volatile String restTimerExerciseName = "";

    /**
     * While true, runBackgroundCloudSync returns at once. A video pick sets it and
     * VideoUploadService.finishUpload clears it.
     */
    public static volatile boolean videoUploadInProgress = false;
    public static volatile String videoUploadStatus = "";
    public static volatile boolean videoUploadVisible = false;

    /**
     * Current video batch: the picked URIs, a JSON list of their per-index metadata, a generation
     * number raised on every pick and a latch for the background scan. The generation and latch
     * are passed to BatchUriScanner, so work for an older pick can be told apart from work for the
     * latest one.
     */
    public static volatile Uri[] batchUris = new Uri[0];
    public static volatile String batchUrisJson = "[]";
    public static final AtomicLong batchGeneration = new AtomicLong(0L);
    public static volatile CountDownLatch batchLatch = new CountDownLatch(0);
    /**
     * onDestroy clears this only if it still points at the destroyed instance, so a newer instance
     * that has already started keeps its place.
     */
    public static volatile MainActivity activeInstance = null;
    public static volatile boolean inForeground = false;

    /**
     * Locks are created lazily and set non-reference-counted, so repeated acquire calls do not
     * stack: one release frees each lock, and a timed acquire replaces the previous timeout.
     */
    public static PowerManager.WakeLock restTimerWakeLock = null;
    public static AlarmCallback restTimerAlarm = null;
    public static PowerManager.WakeLock videoUploadWakeLock = null;
    public static WifiManager.WifiLock videoUploadWifiLock = null;

    /**
     * cacheLock serialises access to the cache file. cachedSyncState is null until the cache is
     * first loaded, and becomes an empty string when the file is found missing or after
     * clearCloudSyncData.
     */
    public static final Object cacheLock = new Object();
    public static volatile String cachedSyncState = null;
    /**
     * Taken with compareAndSet in runBackgroundCloudSync and released in its finally block, so at
     * most one sync fetch runs at a time, whatever threads call it.
     */
    public static final AtomicBoolean bgSyncRunning = new AtomicBoolean(false);
    public static final ThreadPoolExecutor syncExecutor;
    /**
     * Set before registration in registerSystemReceivers, so receivers are registered at most once
     * per process.
     */
    public static final AtomicBoolean receiversRegistered = new AtomicBoolean(false);
    public static final ThreadPoolExecutor uploadExecutor;

    static {
        // allowCoreThreadTimeOut lets even the core threads exit after 60 seconds idle (30 for
        // sync), so idle pools hold no threads.
        ThreadPoolExecutor io = new ThreadPoolExecutor(3, 3, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        io.allowCoreThreadTimeOut(true);
        ioExecutor = io;
        ThreadPoolExecutor upload = new ThreadPoolExecutor(9, 9, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        upload.allowCoreThreadTimeOut(true);
        uploadExecutor = upload;
        // One thread, so sync tasks queued from onCreate, flushPendingSync,
        // runBackgroundSyncAsync, the job service and the receiver run one after another in
        // submission order.
        ThreadPoolExecutor sync = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        sync.allowCoreThreadTimeOut(true);
        syncExecutor = sync;
    }

    /**
     * Marks this instance active and in the foreground, then sets up receivers, sync scheduling,
     * window colours, notification channels and the saved video batch, builds the WebView layout
     * and loads the bundled page. The intent is handled last; webReady is still false at that
     * point, so any deep link is only stored as pending.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = this;
        inForeground = true;
        createdAtMs = System.currentTimeMillis();
        webReady = false;
        registerSystemReceivers(getApplicationContext());
        // Queues a PeriodicTicker with mode 0 on the single sync thread, ahead of work queued by
        // later lifecycle calls.
        syncExecutor.execute(new PeriodicTicker(this, 0));
        // With leavingForeground false, this only makes sure the periodic job exists; the one-shot
        // follow-up is planned when the app leaves the foreground.
        scheduleBackgroundSync(getApplicationContext(), false);
        // Window features must be requested before content is set, so this call comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(Color.parseColor("#0E1726"));
        getWindow().setNavigationBarColor(Color.parseColor("#0E1726"));

        if (Build.VERSION.SDK_INT >= 30) {
            try {
                WindowInsetsController windowInsetsController = getWindow().getInsetsController();
                if (windowInsetsController != null) {
                    // Any failure here is swallowed, and the system bar appearance is then left
                    // unchanged.
                    WindowInsetsHelper.clearLightSystemBars(windowInsetsController);
                }
            } catch (Throwable ignored) {
            }
        }

        // Channels are created before any notification is built; each notification builder method
        // calls createNotificationChannels again.
        createNotificationChannels(this);
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                // POST_NOTIFICATIONS is a runtime permission from API 33. This request uses code
                // 101, and onRequestPermissionsResult acts only on 102, so the answer goes no
                // further than super.
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                }
            } catch (Throwable ignored) {
            }
        }

        // Reloads the saved video batch only when the in-memory batch or lookup map is empty, as
        // it is after a process restart.
        restoreBatchUris(getApplicationContext());
        try {
            // Drops the stored next-set summary at launch; persistRestTimerState removes the same
            // key whenever the timer state is saved.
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
            // Reads the platform status-bar height resource by name. If it is missing or the
            // lookup throws, the height stays 0.
            int statusId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(statusId);
            }
        } catch (Throwable ignored) {
        }
        // The height becomes top padding only on API 35 and above, where apps are drawn edge to
        // edge under the status bar. On older versions the padding is forced to 0.
        if (Build.VERSION.SDK_INT < 35) {
            statusBarHeight = 0;
        }
        rootLayout.setPadding(0, statusBarHeight, 0, 0);
        // The listener receives the resource height as its starting value.
        rootLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener(statusBarHeight));
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        setContentView(rootLayout);
        // Asks for insets again now that the layout is attached, so the listener runs with the
        // current values.
        rootLayout.requestApplyInsets();
        webView.loadUrl("file:///android_asset/www/index.html");
        // Handled after loadUrl: a matching link becomes pendingDeepLink and waits until the page
        // is ready.
        handleIntent(getIntent());
    }

    /**
     * setIntent makes later getIntent calls return this newest intent instead of the launch
     * intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Completes a WebView file request by collecting the picked URIs. For a video pick it also
     * persists URI permissions, rebuilds the batch state and lookup keys, saves the batch to
     * preferences, starts a background scan and brings up the upload foreground service. WebView
     * content access follows whether anything was picked, and the WebView callback is answered on
     * every path past the first guard.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null) {
            return;
        }
        // Stays null on cancel or on empty data; the WebView callback treats null as a cancelled
        // pick.
        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            String dataString = data.getDataString();
            // Multi-select results arrive in ClipData and take priority; otherwise the single data
            // URI is used, then the raw data string.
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
                try {
                    // A persistable read permission keeps the URIs readable after the process
                    // restarts. Providers that do not offer one throw, and that item is kept
                    // without it.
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
                // Each new pick gets a new generation number and a fresh one-count latch, and
                // batchUrisJson is reset to "[]" before the new URIs are published.
                long generation = batchGeneration.incrementAndGet();
                CountDownLatch latch = new CountDownLatch(1);
                batchUrisJson = "[]";
                batchLatch = latch;
                batchUris = results.clone();
                // Old lookup keys are dropped so nothing from the previous batch can match the new
                // one.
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
                    // Only the first picked URI becomes "__latest__"; resolveVideoUri uses it as
                    // the last resort for a batch of one.
                    if (i == 0) {
                        uriLookup.put("__latest__", safeUri);
                    }
                    uriLookup.put("index:" + i, safeUri);
                    try {
                        String segment = safeUri.getLastPathSegment();
                        if (segment != null && !segment.isEmpty()) {
                            uriLookup.put("seg:" + segment, safeUri);
                            // Keeps a trailing run of four or more digits that follows a
                            // non-digit: "video:12345" gives "12345", stored as "digits:12345" and
                            // "12345.mp4". When the pattern does not match, replaceAll returns the
                            // segment unchanged, so "abc" fails the digit check while an all-digit
                            // segment such as "12345" passes it unchanged.
                            String digits = segment.replaceAll("^.*[^0-9]([0-9]{4,})$", "$1");
                            if (digits != null && !digits.isEmpty() && digits.matches("^[0-9]{4,}$")) {
                                uriLookup.put("digits:" + digits, safeUri);
                                uriLookup.put(digits + ".mp4", safeUri);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        // Placeholder metadata is saved per index. restoreBatchUris adds name and
                        // size keys only for rows with a non-empty name or positive size, so these
                        // rows restore just the index and latest keys.
                        JSONObject row = new JSONObject();
                        row.put("batchIndex", i);
                        row.put("uri", safeUri.toString());
                        row.put("fileName", "");
                        row.put("fileSize", 0L);
                        row.put("lastModifiedMs", 0L);
                        cacheByIndex.put(row);
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    // Saved under the key restoreBatchUris reads, so the batch can be rebuilt
                    // after the process restarts.
                    getApplicationContext().getSharedPreferences("ck_rest_timer_prefs", Context.MODE_PRIVATE)
                            .edit()
                            .putString("cached_batch_uris_json_v1", cacheByIndex.toString())
                            .apply();
                } catch (Throwable ignored) {
                }
                Context cacheThreadContext = getApplicationContext();
                // The scan thread gets its own copy of the array, the application context and its
                // generation and latch, so a later pick replacing batchUris does not change what
                // this scan works on.
                Uri[] finalUris = results.clone();
                BatchUriScanner scanner = new BatchUriScanner(finalUris, cacheThreadContext, generation, latch);
                Thread cacheThread = new Thread(scanner, "CKCacheVideoUris");
                cacheThread.start();
            }
            try {
                // Marks an upload in progress, which also pauses background sync. It arms a
                // 20-second timeout task, keeps the screen on and restarts WebView timers before
                // the upload service starts.
                videoUploadInProgress = true;
                videoUploadVisible = true;
                uiHandler.removeCallbacks(uploadTimeoutTask);
                uiHandler.postDelayed(uploadTimeoutTask, 20000L);
                videoUploadStatus = "Preparing " + results.length + " selected workout video(s)...";
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                WebView activeWebView = webView;
                if (activeWebView != null) {
                    activeWebView.resumeTimers();
                }
                // Wake and Wi-Fi locks are taken before the service starts, so the device stays
                // awake between the pick and the service going foreground.
                acquireUploadLocks(getApplicationContext());
                Intent uploadIntent = new Intent(this, VideoUploadService.class);
                uploadIntent.setAction("com.talvifen.journal.ACTION_START_VIDEO_UPLOAD");
                uploadIntent.putExtra("extra_upload_status", videoUploadStatus);
                // From API 26 a service started for foreground work goes through
                // startForegroundService, which expects the service to call startForeground soon
                // after; VideoUploadService does so in onStartCommand.
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationHelper.startForegroundService(this, uploadIntent);
                } else {
                    startService(uploadIntent);
                }
            } catch (Throwable ignored) {
            }
        }
        // Content URI access is turned on only when the pick returned URIs, and back off after a
        // cancel, matching the off default set in createWebView.
        WebView activeWebView = webView;
        if (activeWebView != null) {
            WebSettings settings = activeWebView.getSettings();
            if (results != null && results.length > 0) {
                settings.setAllowContentAccess(true);
            } else {
                settings.setAllowContentAccess(false);
            }
        }
        // The pending callback is answered once and then dropped, so a second result with no new
        // request stops at the guard above.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    /**
     * Stops the tickers and gives up activeInstance only if no newer instance has taken it, then
     * plans background sync as for leaving the foreground. scheduleBackgroundSync plans the
     * one-shot job only while inForeground is false, which holds here when this was the active
     * instance.
     */
    @Override
    public void onDestroy() {
        uiHandler.removeCallbacks(heartbeatTask);
        uiHandler.removeCallbacks(idleTask);
        if (activeInstance == this) {
            activeInstance = null;
            inForeground = false;
        }
        try {
            scheduleBackgroundSync(getApplicationContext(), true);
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }

    /**
     * Back in the foreground, the one-shot sync job and its backup alarm are no longer needed, so
     * they are cancelled. When the page is ready, WebView timers are resumed and the cached or
     * freshly read sync snapshot is pushed to it.
     */
    @Override
    public void onStart() {
        super.onStart();
        activeInstance = this;
        inForeground = true;
        cancelPendingSyncTriggers(getApplicationContext());
        if (webView != null && webReady) {
            try {
                webView.resumeTimers();
            } catch (Throwable ignored) {
            }
            flushPendingSync(getApplicationContext(), "onStart");
        }
    }

    /**
     * Records when the app left the foreground before calling scheduleBackgroundSync, which reads
     * that time to size the follow-up delay; the fresh value gives an away time near zero and so
     * the shortest latency band. It also requests the expedited job and an immediate sync limited
     * to one per 10 seconds.
     */
    @Override
    public void onStop() {
        inForeground = false;
        try {
            Context appCtx = getApplicationContext();
            appCtx.getSharedPreferences("ck_bg_cloud_sync_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("last_fg_exit_wall_ms", System.currentTimeMillis())
                    .apply();
            scheduleBackgroundSync(appCtx, true);
            scheduleNetworkSyncJob(appCtx);
            runBackgroundSyncAsync(appCtx, "onStop", 10000L);
        } catch (Throwable ignored) {
        }
        super.onStop();
    }

    /**
     * Reposts idleTask to run 45 seconds after the pause and records the exit time. WebView timers
     * are resumed rather than paused, so page scripts keep running while the activity is in the
     * background.
     */
    @Override
    public void onPause() {
        uiHandler.removeCallbacks(heartbeatTask);
        uiHandler.removeCallbacks(idleTask);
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
                activeWebView.resumeTimers();
            } catch (Throwable ignored) {
            }
        }
        super.onPause();
    }

    /**
     * Reclaims the foreground, cancels pending one-shot sync triggers and restores WebView timers.
     * Then, in order, it keeps the screen on during an upload, delivers sync state and tells the
     * page it resumed, re-arms idleTask, flushes upload results, finishes a rest timer whose end
     * passed while away, and on API 34 and above schedules Health Connect refresh tasks.
     */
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
                // The hook is optional: the wrapper checks that it exists first, so a page without
                // it sees no error.
                webView.evaluateJavascript("(function(){ if (window.__onNativeAppResumeCloudSync) window.__onNativeAppResumeCloudSync(); })()", null);
            } catch (Throwable ignored) {
            }
        }
        uiHandler.removeCallbacks(idleTask);
        uiHandler.postDelayed(idleTask, 45000L);
        if (!pendingUploadResults.isEmpty()) {
            flushUploadResults();
            // A PeriodicTicker with mode 3 follows 350 ms after the flush.
            uiHandler.postDelayed(new PeriodicTicker(this, 3), 350L);
        }
        // Covers a timer that ended while the activity was away and that no alarm has finished
        // yet; an alarm that already ran finishRestTimer has cleared restTimerActive, so this
        // check is false.
        if (restTimerActive && restTimerEndMs > 0L && System.currentTimeMillis() >= restTimerEndMs) {
            finishRestTimer(getApplicationContext(), restTimerExerciseName);
        }
        if (Build.VERSION.SDK_INT >= 34 && webView != null) {
            uiHandler.removeCallbacks(heartbeatTask);
            // heartbeatTask runs 10 minutes after the latest resume.
            uiHandler.postDelayed(heartbeatTask, 600000L);
            // The same health-status task is posted twice, at 0.8 and 6.5 seconds, so it runs two
            // separate times. It is skipped during the first 5 seconds after onCreate and while
            // the page is not ready.
            if (webReady && System.currentTimeMillis() - createdAtMs >= 5000L) {
                PeriodicTicker healthStatusTask = new PeriodicTicker(this, 4);
                uiHandler.postDelayed(healthStatusTask, 800L);
                uiHandler.postDelayed(healthStatusTask, 6500L);
            }
        }
    }

    /**
     * Handles only code 102, the code requestHealthPermissions uses. The result counts as granted
     * when the dialog granted anything or, on API 34 and above, any of eight Health Connect read
     * permissions is already held; for example, denying every item in the dialog while READ_SLEEP
     * was granted earlier still reports true. The same flag fills both task arguments.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
        boolean healthGranted = Build.VERSION.SDK_INT >= 34
                && (checkSelfPermission("android.permission.health.READ_WEIGHT") == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission("android.permission.health.READ_SLEEP") == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission("android.permission.health.READ_ACTIVE_CALORIES_BURNED") == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission("android.permission.health.READ_TOTAL_CALORIES_BURNED") == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission("android.permission.health.READ_EXERCISE") == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission("android.permission.health.READ_HEART_RATE") == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission("android.permission.health.READ_RESTING_HEART_RATE") == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission("android.permission.health.READ_HEART_RATE_VARIABILITY") == PackageManager.PERMISSION_GRANTED);
        boolean granted = anyGranted || healthGranted;
        uiHandler.post(new HealthPermissionsResultTask(this, granted, granted));
    }

    /**
     * The page decides first: its __handleAndroidBack hook, if present, returns whether it
     * consumed the press, and that result goes to BackNavigationCallback. Without a WebView, the
     * default back behaviour runs directly; runDefaultBack gives outside code the same route
     * through superOnBackPressed.
     */
    @Override
    public void onBackPressed() {
        WebView activeWebView = webView;
        if (activeWebView != null) {
            activeWebView.evaluateJavascript("(function(){ return window.__handleAndroidBack ? window.__handleAndroidBack() : false; })()", new BackNavigationCallback(this));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Accepts only data strings whose scheme prefix matches one of the app's three custom schemes,
     * compared case-insensitively after trimming. Blank data and other schemes, such as https
     * links, are ignored. The trimmed string is stored in its original case, then delivery is
     * attempted.
     */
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
        if (!lower.startsWith("talvifen:") && !lower.startsWith("com.talvifen.journal:") && !lower.startsWith("ck-custom:")) {
            return;
        }
        pendingDeepLink = seed;
        deliverPendingDeepLink();
    }

    /**
     * Delivers only when the WebView exists and the page is ready; otherwise the link stays stored
     * for a later call. The field is cleared before posting, so a second call cannot deliver the
     * same link twice.
     */
    public final void deliverPendingDeepLink() {
        String link = pendingDeepLink;
        if (link == null || webView == null || !webReady) {
            return;
        }
        pendingDeepLink = null;
        uiHandler.post(new JsCallbackTask(this, link, 1));
    }

    /**
     * Calls the page's __onNativeS3UploadComplete for each entry with a non-null key and value.
     * JSONObject.quote wraps each string in double quotes and escapes it, so both go into the
     * script as string literals. Any failure stops the loop without a report.
     */
    public final void flushUploadResults() {
        try {
            if (webView == null || pendingUploadResults.isEmpty()) {
                return;
            }
            for (Object entryObject : pendingUploadResults.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObject;
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                if (key != null && value != null) {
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
     * Finds the picked URI for a page request by trying, in order: the exact name:size key, the
     * requested batch index, a provider lookup of each URI's name and size, then looser lookup
     * keys, and "__latest__" only when the batch holds at most one URI. Returns null when nothing
     * matches. Saved batch state is restored first, so this also works after a process restart.
     */
    public final Uri resolveVideoUri(String fileName, long fileSize, int batchIndex) {
        restoreBatchUris(getApplicationContext());
        String normalizedFileName = fileName == null ? "" : fileName.trim();
        Uri[] uris = batchUris;
        // Example: name "clip.mp4" with size 1048576 looks up "clip.mp4:1048576"; that key is
        // written only by restoreBatchUris, for rows that carried a size.
        if (!normalizedFileName.isEmpty() && fileSize > 0L) {
            Uri sizeBound = (Uri) uriLookup.get(normalizedFileName + ":" + fileSize);
            if (sizeBound != null) {
                return sizeBound;
            }
        }
        if (batchIndex >= 0) {
            if (uris != null && batchIndex < uris.length && uris[batchIndex] != null) {
                // In a batch of two or more, the indexed URI must also pass matchesFileMeta, while
                // a single-item batch trusts the index alone. Example: index 1 of three, named
                // "b.mp4", when the page asks for "c.mp4", fails here and falls through to the
                // scan below.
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
        // Checks each URI through the content provider and returns the first whose name and size
        // agree. The scan is skipped when the request carries neither a name nor a size, since
        // matchesFileMeta would then accept any URI.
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
            // Pulls out the digit run that ends the name, allowing one extension: "clip_98765.mp4"
            // gives "98765". Names without such a run, like "clip_12ab.mp4", come back unchanged
            // and fail the check.
            String digits = normalizedFileName.replaceAll("^.*?([0-9]{4,})(?:\\.[A-Za-z0-9]+)?$", "$1");
            if (digits != null && digits.matches("^[0-9]{4,}$")) {
                resolved = (Uri) uriLookup.get("digits:" + digits);
            }
        }
        if (resolved == null && fileSize > 0L) {
            resolved = (Uri) uriLookup.get("size:" + fileSize);
        }
        // The latest-pick fallback is limited to batches of one, so a request cannot be handed the
        // wrong video out of a larger batch.
        if (resolved == null && (uris == null || uris.length <= 1)) {
            resolved = (Uri) uriLookup.get("__latest__");
        }
        return resolved;
    }

    /**
     * Queries the provider for the display name and size and compares them with the expectations.
     * Missing data on either side does not fail a check: an empty expected name, an empty provider
     * name, a non-positive expected size or an unknown provider size each let that check pass.
     * Names compare case-insensitively; a null URI, a failed query or no row returns false.
     * Example: expecting ("a.mp4", 1000) against "A.MP4" with no size reported gives true.
     */
    public final boolean matchesFileMeta(Uri uri, String expectedName, long expectedSize) {
        if (uri == null) {
            return false;
        }
        if ((expectedName == null || expectedName.isEmpty()) && expectedSize <= 0L) {
            // With no expectations at all, any non-null URI is accepted without querying the
            // provider.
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
                return nameOk && sizeOk;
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
     * Sends the sync snapshot to the page. A null cache means it was never loaded in this process,
     * so a JsCallbackTask with mode 2 is queued on the sync thread instead. A cache of two
     * characters or fewer, such as the empty string left by clearCloudSyncData, is not delivered.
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
     * Hands a snapshot longer than two characters to BridgeTask mode 0. It runs inline on the main
     * thread and is posted otherwise, so the task always runs on the main thread whichever thread
     * calls.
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
     * Returns true as soon as a background thread starts, not when the file is saved;
     * PdfDownloadTask does the saving. Null or blank data returns false without starting a thread.
     */
    public final boolean savePdf(String data, String defaultFileNameRaw) {
        if (data == null || data.trim().isEmpty()) return false;

        Thread saveThread = new Thread(new PdfDownloadTask(this, data, defaultFileNameRaw), "CKSavePdf");
        saveThread.start();
        return true;
    }

    /**
     * Builds the app's WebView with JavaScript and DOM storage on and file access allowed for the
     * bundled page. File-URL pages may not read other files or other origins, content access stays
     * off until a pick needs it, and loads bypass the HTTP cache. One bridge object is registered
     * under two JavaScript names, so the page can call either, and navigation, chooser and
     * download events go to the app's client classes.
     */
    public final WebView createWebView() {
        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // This is a static, process-wide switch, so it covers every WebView in the process, not
        // just this one.
        WebView.setWebContentsDebuggingEnabled(false);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(false);
        settings.setSavePassword(false);
        // LOAD_NO_CACHE makes each load go to the network or the asset rather than to the HTTP
        // cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                ServiceHelpers.disableForceDark(settings);
            } catch (Throwable ignored) {
            }
        }
        JsBridge bridge = new JsBridge(this);
        view.addJavascriptInterface(bridge, "CoachJournalNative");
        view.addJavascriptInterface(bridge, "AndroidBridge");
        view.setWebViewClient(new MainWebViewClient(this));
        view.setWebChromeClient(new MainWebChromeClient(this));
        view.setDownloadListener(new DownloadHandler(this));
        view.setBackgroundColor(Color.parseColor("#F6F5F1"));
        return view;
    }

    /**
     * Performs one GET of the sync endpoint and returns three strings: the status as text, the
     * body and an error tag. It gives "0" with "invalid_args" for a disallowed URL or empty token,
     * the HTTP code with "http_<code>" for anything but 200, "413" with "too_large" once the body
     * passes 8 MiB, "-1" with the exception class and message on failure, and "200" with the body
     * on success.
     */
    public static String[] fetchSyncSnapshot(String endpoint, String token, long requestTimeMs, Network network) {
        if (!isAllowedSyncUrl(endpoint) || token == null || token.isEmpty()) {
            return new String[]{"0", "", "invalid_args"};
        }
        String requestUrl = endpoint + (endpoint.contains("?") ? "&" : "?") + "lite=1&_bg=" + requestTimeMs;
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(requestUrl);
            // When the caller passes a job's network, the connection is bound to it; if opening it
            // that way fails, the process default network is used.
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
                // Checked after each chunk, so reading stops at most one 8192-character buffer
                // past the 8,388,608-character limit.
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
     * Check applied to every URL that receives a bearer or refresh token. The URL must parse, use
     * https, carry no user-info part and have a host equal to the app's domain or a subdomain of
     * it, a us-east-1 Lambda function URL host or any amazonaws.com host. The host is lower-cased
     * with a fixed locale before comparing. Examples: an http URL, or an https URL with "user@"
     * before the host, returns false.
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

    /**
     * Fetches the cloud snapshot off the UI thread and, on success, stores it and hands it to the
     * page, returning true only then. It skips when there is no context, an upload is running, the
     * user is not marked authenticated, the minimum interval has not passed, or another sync holds
     * bgSyncRunning. The bearer is the stored ID token while valid, else a refreshed one, else the
     * stored key; failed fetches move on to the fallback endpoint, the default network and, on
     * 401, one refresh and the key.
     */
    public static boolean runBackgroundCloudSync(Context context, String trigger, long minIntervalMs, Network network) {
        String errorSuffix = "";
        if (context == null) {
            return false;
        }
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
        // Example: minIntervalMs 10000 with a last success 4 seconds ago skips, while
        // minIntervalMs 0 or no earlier success never skips. Only a successful sync updates
        // last_bg_sync_ms, so failures do not restart the wait.
        if (minIntervalMs > 0L && lastSyncMs > 0L && now - lastSyncMs < minIntervalMs) {
            return false;
        }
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
                // The refreshed fields stay empty when the stored token is used, so the payload
                // later carries no token fields.
                refreshedIdToken = "";
                refreshedAccessToken = "";
                usingIdToken = true;
            } else {
                String refreshToken = prefs.getString("refresh_token", "");
                String[] refreshed;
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
            // With no usable ID token, the stored key becomes the bearer. usingIdToken is false
            // then, so a later 401 does not trigger a refresh.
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
            // The fallback endpoint is tried for any result other than 200 and 401 when it differs
            // from the primary, including status 0 from an unparsable code. A 401 goes to the
            // token handling below instead.
            if (status != 200 && fallbackEndpoint != null && !fallbackEndpoint.equals(endpoint) && status != 401) {
                result = fetchSyncSnapshot(fallbackEndpoint, token, now, network);
                try {
                    status = Integer.parseInt(result[0]);
                } catch (Throwable ignored) {
                }
            }
            // -1 means the request threw. When it was bound to a job network, it is repeated once
            // on the default network with a fresh timestamp.
            if (status == -1 && network != null) {
                result = fetchSyncSnapshot(endpoint, token, System.currentTimeMillis(), null);
                try {
                    status = Integer.parseInt(result[0]);
                } catch (Throwable ignored) {
                }
            }
            if (status == 401) {
                // Refreshes at most once per run, and only when the stored ID token was used; a
                // token refreshed earlier in this run has just been rejected and is not refreshed
                // again.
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
                // As the last step, the stored key is tried if it differs from the token that
                // failed. Example: the stored ID token gets 401, the refreshed one also gets 401,
                // then the key is tried.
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
                    // The sets array may sit under "state" or at the top level. A snapshot with
                    // neither returns false and leaves last_bg_sync_ms unchanged.
                    JSONObject snapshot = new JSONObject(result[1]);
                    JSONObject state = snapshot.optJSONObject("state");
                    JSONArray sets;
                    if (state != null) {
                        sets = state.optJSONArray("sets");
                    } else {
                        sets = snapshot.optJSONArray("sets");
                    }
                    if (sets == null) {
                        return false;
                    }
                    String activeMcpKey = snapshot.optString("activeMcpKey", "");
                    long fetchedAtMs = System.currentTimeMillis();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("last_bg_sync_ms", fetchedAtMs);
                    // A key returned by the server replaces the stored one for later runs.
                    if (activeMcpKey != null && !activeMcpKey.isEmpty()) {
                        editor.putString("active_mcp_key", activeMcpKey);
                    }
                    editor.apply();
                    // The payload delivered to the page holds the fetch time, the trigger, the
                    // refreshed tokens and expiry when a refresh happened in this run, and the
                    // whole snapshot.
                    JSONObject payload = new JSONObject();
                    payload.put("fetchedAtMs", fetchedAtMs);
                    payload.put("trigger", trigger != null ? trigger : "bg");
                    if (refreshedIdToken != null && !refreshedIdToken.isEmpty()) {
                        payload.put("refreshedIdToken", refreshedIdToken);
                        payload.put("refreshedAccessToken", refreshedAccessToken != null ? refreshedAccessToken : "");
                        payload.put("refreshedExpiresAtMs", refreshedExpiresAtMs);
                    }
                    payload.put("snapshot", snapshot);
                    String payloadJson = payload.toString();
                    // Cached to memory and file before delivery, so a page that is not ready yet
                    // can still receive it later through flushPendingSync.
                    writeCachedSyncState(applicationContext, payloadJson);
                    Log.i("CKBgSync", "Background cloud sync OK (" + trigger + "): sets=" + sets.length() + " bytes="
                            + payloadJson.length());
                    deliverCloudSyncState(payloadJson);
                    return true;
                }
            }
            // Failures are logged with the status and error tag; the body and token are not
            // logged.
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

    /**
     * Replaces the running rest-timer notification (id 1001) with a completion alert under id
     * 1002, which startRestTimer cancels at the next start. The exercise name is trimmed to 80
     * characters and added to the title when present.
     */
    public static void showRestCompleteNotification(Context context, String exerciseName) {
        if (context == null) {
            return;
        }
        createNotificationChannels(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Cancelling 1001 removes the live countdown before the alert is posted.
        manager.cancel(1001);
        String name = truncateText(80, exerciseName, "");
        String title;
        if (name.isEmpty()) {
            title = "\ud83d\udd14 Rest Complete!";
        } else {
            title = "\ud83d\udd14 Rest Complete! \u00b7 ".concat(name);
        }
        Notification.Builder builder;
        // From API 26, sound, vibration and priority come from the alert channel. Older versions
        // set them on the builder, with the same vibration pattern the channel uses.
        if (Build.VERSION.SDK_INT >= 26) {
            builder = NotificationHelper.newDoneTimerBuilder(context);
        } else {
            builder = new Notification.Builder(context);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            builder.setVibrate(new long[]{0L, 300L, 120L, 300L, 120L, 450L});
        }
        builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle(title)
                .setContentText("Time for your next set").setTicker(title + " \u2014 Time for your next set")
                .setStyle(new Notification.BigTextStyle().bigText("Time for your next set").setBigContentTitle(title))
                .setWhen(System.currentTimeMillis()).setShowWhen(true).setAutoCancel(true).setOnlyAlertOnce(false)
                .setCategory("alarm").setVisibility(Notification.VISIBILITY_PUBLIC).setContentIntent(mainActivityPendingIntent(context));
        manager.notify(1002, builder.build());
    }

    /**
     * Returns the in-memory snapshot, or loads it once from the cache file under cacheLock,
     * checking the field again inside the lock so concurrent callers read the file only once. A
     * missing file is remembered as an empty string. A file of two bytes or less, or over 8 MiB,
     * returns an empty string without being remembered, so the next call checks it again.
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
                // The initial buffer is the file size capped at 256 KiB; it grows as needed up to
                // the 8 MiB limit.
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
            // Fixed-length streaming sends the body with a Content-Length header instead of
            // chunking it.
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
            // Reading stops once the text reaches 262,144 characters, so it can exceed that by at
            // most one 4096-character buffer; anything beyond is not parsed.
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
                // The JWT payload is the segment between the first and second dots,
                // base64url-encoded without padding. Its exp claim is in seconds and is turned
                // into milliseconds.
                int firstDot = idToken.indexOf('.');
                if (firstDot > 0) {
                    int payloadStart = firstDot + 1;
                    int secondDot = idToken.indexOf('.', payloadStart);
                    if (secondDot > payloadStart) {
                        byte[] payload = Base64.decode(idToken.substring(payloadStart, secondDot),
                                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                        long exp = new JSONObject(new String(payload, StandardCharsets.UTF_8)).optLong("exp", 0L);
                        if (exp > 0L) {
                            expiresAtMs = exp * 1000L;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            // Fallback when exp is missing: now plus ExpiresIn seconds, with a floor of 300.
            // ExpiresIn 3600 gives now + 3,600,000 ms, and ExpiresIn 60 is raised to 300 seconds.
            if (expiresAtMs <= 0L) {
                expiresAtMs = System.currentTimeMillis() + Math.max(300, expiresIn) * 1000L;
            }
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
     * Writes the timer flag, wall-clock end, total seconds and exercise name to the rest-timer
     * preferences that RestTimerService and finishRestTimer read after a restart. A null name is
     * stored as an empty string, and every write removes the next-set summary.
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
     * For authenticated users, makes sure the periodic job exists (id 4101, every 15 minutes, any
     * network). When leaving the foreground, it also schedules a one-shot job (id 4102) and a
     * backup alarm, timed by screen state and by how long the app has been away. Scheduling id
     * 4102 again replaces the earlier one-shot job.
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
                // The periodic job is created only when none is pending, so repeated calls do not
                // reset its period.
                periodicPending = scheduler.getPendingJob(4101) != null;
            } catch (Throwable ignored) {
                periodicPending = false;
            }
            if (!periodicPending) {
                try {
                    // setPersisted keeps the job across reboots but needs the boot-completed
                    // permission. If building or scheduling it throws, the same job is scheduled
                    // without persistence.
                    scheduler.schedule(new JobInfo.Builder(4101, component).setPeriodic(900000L)
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).build());
                } catch (Throwable e) {
                    try {
                        scheduler.schedule(new JobInfo.Builder(4101, component).setPeriodic(900000L)
                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
                    } catch (Throwable ignored) {
                    }
                }
            }
            // Skipped while any instance is in the foreground, for example when an older instance
            // is destroyed after a newer one has resumed.
            if (leavingForeground && !inForeground) {
                long now = System.currentTimeMillis();
                // Away time runs from last_fg_exit_wall_ms, never negative, and counts as 0 when
                // that value is missing. Latency and deadline by case: screen on and away under 10
                // min, 25–45 s; under 30 min, 75–120 s; otherwise 180–300 s. Screen off and away
                // under 30 min, 180–360 s; under 3 h, 420–600 s; after 3 h, no one-shot job.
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
                if (minLatencyMs > 0L) {
                    // From API 28 the job asks for any internet network, with VPN and untrusted
                    // networks allowed by removing those default capabilities. If that is not
                    // accepted, a plain any-network job is used instead.
                    if (Build.VERSION.SDK_INT >= 28) {
                        try {
                            JobInfo.Builder builder = new JobInfo.Builder(4102, component).setMinimumLatency(minLatencyMs)
                                    .setOverrideDeadline(deadlineMs);
                            NetworkRequest.Builder networkRequest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                            try {
                                networkRequest.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
                            } catch (Throwable ignored) {
                            }
                            try {
                                networkRequest.removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
                            } catch (Throwable ignored) {
                            }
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
                    AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        // The backup alarm fires after the same minimum latency, with a 30-second
                        // window. ELAPSED_REALTIME does not wake the device, so the alarm is
                        // delivered when the device next wakes. Its request code, component and
                        // action match cancelPendingSyncTriggers, which is what lets that method
                        // cancel it.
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
     * On API 31 and above, for authenticated users, schedules job 4103 through
     * ForegroundServiceHelper.setExpeditedJob, with an internet network that may be a VPN or
     * untrusted. If that is not accepted, it retries with any network. Each call replaces the
     * pending job with the same id.
     */
    public static void scheduleNetworkSyncJob(Context context) {
        if (context == null || Build.VERSION.SDK_INT < 31) {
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
                JobInfo.Builder builder = ForegroundServiceHelper.setExpeditedJob(new JobInfo.Builder(4103, component));
                NetworkRequest.Builder networkRequest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                try {
                    networkRequest.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
                } catch (Throwable ignored) {
                }
                try {
                    networkRequest.removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
                } catch (Throwable ignored) {
                }
                if (scheduler.schedule(builder.setRequiredNetwork(networkRequest.build()).build()) == JobScheduler.RESULT_SUCCESS) {
                    return;
                }
            } catch (Throwable ignored) {
            }
            scheduler.schedule(ForegroundServiceHelper.setExpeditedJob(new JobInfo.Builder(4103, component))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Arms two alarms for the end of the rest. One is an in-process listener on the
     * elapsed-realtime clock, delivered on mainHandler; the other is a wall-clock broadcast to
     * RestAlarmReceiver that still fires if the process is gone. Both are exact when exact alarms
     * are allowed, which is always so below API 31 and checked from 31; otherwise, or if setting
     * them throws, a 500 ms window and an inexact allow-while-idle alarm are used. The previous
     * listener is cancelled first.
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
            int sdk = Build.VERSION.SDK_INT;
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
        if (exact) {
            try {
                // Both target the same moment: startRestTimer computes elapsedEndMs and endTimeMs
                // from the same remaining time.
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedEndMs, "ck_rest_timer_alarm", restTimerAlarm, mainHandler);
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endTimeMs, alarmIntent);
                return;
            } catch (Throwable ignored) {
            }
        }
        try {
            alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedEndMs, 500L, "ck_rest_timer_alarm", restTimerAlarm, mainHandler);
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endTimeMs, alarmIntent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Creates the silent live-timer channel and the alert channel on API 26 and above, after
     * deleting three retired channel ids. Calling createNotificationChannel again for an existing
     * id does not override settings the user changed, such as sound or vibration, so the builders
     * can call this every time.
     */
    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < 26 || context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            NotificationHelper.deleteLiveChannelLegacy(manager);
            NotificationHelper.deleteDoneChannelV1(manager);
            NotificationHelper.deleteDoneChannelV2(manager);
        } catch (Throwable ignored) {
        }
        NotificationChannel timerChannel = NotificationHelper.newLiveTimerChannel();
        NotificationHelper.setLiveChannelDescription(timerChannel);
        NotificationHelper.silenceChannel(timerChannel);
        NotificationHelper.disableChannelVibration(timerChannel);
        NotificationHelper.hideChannelBadge(timerChannel);
        NotificationHelper.setChannelLockscreenPublic(timerChannel);
        manager.createNotificationChannel(timerChannel);
        NotificationChannel alertChannel = NotificationHelper.newDoneAlertChannel();
        NotificationHelper.setAlertChannelDescription(alertChannel);
        NotificationHelper.enableChannelVibration(alertChannel);
        // Same timing pattern as vibrateRestComplete: 0, 300, 120, 300, 120 and 450 ms of
        // alternating pause and pulse.
        alertChannel.setVibrationPattern(new long[]{0L, 300L, 120L, 300L, 120L, 450L});
        NotificationHelper.enableChannelLights(alertChannel);
        NotificationHelper.allowBypassDnd(alertChannel);
        NotificationHelper.showChannelBadge(alertChannel);
        NotificationHelper.setChannelLockscreenPublic(alertChannel);
        try {
            // Uses the default notification sound, or the default alarm sound when there is none;
            // with neither, the channel keeps its default sound settings.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
            if (soundUri != null) {
                alertChannel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            }
        } catch (Throwable ignored) {
        }
        manager.createNotificationChannel(alertChannel);
    }

    /**
     * Starts a sync off the calling thread. When the screen is off on API 31 and above, the work
     * goes to the expedited job instead of the executor, so it runs under JobScheduler rules.
     * Otherwise a DelayedStartTask with the trigger and minimum interval is queued on the sync
     * thread.
     */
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
        if (!interactive && Build.VERSION.SDK_INT >= 31) {
            scheduleNetworkSyncJob(applicationContext);
            return;
        }
        try {
            syncExecutor.execute(new DelayedStartTask(applicationContext, trigger, minIntervalMs));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Plays the three-pulse completion pattern on the default vibrator, through VibratorManager on
     * API 31 and above and the legacy service otherwise. The amplitude array pairs each timing
     * with off (0) or full strength (255). API 33 and above use alarm vibration attributes, 26 to
     * 32 alarm audio attributes, and older versions the plain pattern, where -1 means no repeat.
     */
    public static void vibrateRestComplete(Context context) {
        if (context == null) {
            return;
        }
        try {
            int sdk = Build.VERSION.SDK_INT;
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
                int[] amplitudes = {0, 255, 0, 255, 0, 255};
                if (sdk >= 33) {
                    vibrator.vibrate(NotificationHelper.createVibrationWaveform(timings, amplitudes), VibrationHelper.alarmVibrationAttributes());
                } else if (sdk >= 26) {
                    vibrator.vibrate(NotificationHelper.createVibrationWaveform(timings, amplitudes),
                            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                } else {
                    vibrator.vibrate(timings, -1);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Trims the text and cuts it to maxLength characters, or returns the fallback when the text is
     * null or blank. Example: (5, "  abcdefg ", "x") gives "abcde", and (5, "   ", "x") gives "x".
     */
    public static String truncateText(int maxLength, String text, String fallback) {
        if (text != null && !text.trim().isEmpty()) {
            String trimmed = text.trim();
            return trimmed.length() > maxLength ? trimmed.substring(0, maxLength) : trimmed;
        }
        return fallback;
    }

    /**
     * Updates the in-memory snapshot first, outside the lock, so readers see the new value even if
     * the file write fails. The JSON goes to a temp file, which is flushed, synced and renamed
     * over the cache, so a crash mid-write leaves the old file intact. Null or empty JSON is
     * ignored.
     */
    public static void writeCachedSyncState(Context context, String json) {
        if (json == null || json.isEmpty()) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        cachedSyncState = json;
        // File work is serialised with readCachedSyncState and clearCloudSyncData through
        // cacheLock.
        synchronized (cacheLock) {
            File file = new File(applicationContext.getFilesDir(), "ck_bg_cloud_sync_cache.json");
            File tmpFile = new File(applicationContext.getFilesDir(), "ck_bg_cloud_sync_cache.json.tmp");
            byte[] bytes;
            FileOutputStream tmpStream = null;
            try {
                bytes = json.getBytes(StandardCharsets.UTF_8);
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
                return;
            }
            try {
                // After a successful rename the temp file has become the cache file, so there is
                // nothing left to delete.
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
            // Whether the in-place write succeeded or failed, the temp copy is deleted afterwards.
            try {
                tmpFile.delete();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Decides WebView navigation: false lets the WebView load the URL, and true means the app
     * handled or blocked it. Bundled asset pages load, and PDF data URLs are saved. File, content
     * and javascript URLs are blocked, mail and phone links open other apps, and custom-scheme
     * links take the deep-link path. Own-host https pages stay in the WebView unless they are
     * checkout or PDF links, which open externally like other http(s) links. Any other scheme, and
     * a null URL, is blocked.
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
        if (url.startsWith("file:") || url.startsWith("content:") || url.startsWith("javascript:")) {
            return true;
        }
        if (url.startsWith("mailto:")) {
            try {
                // SENDTO is tried first for mail links; if no app takes it, a plain VIEW is tried,
                // and the URL counts as handled either way.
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
                // Same delivery as handleIntent, but without its trimming and prefix check; the
                // scheme has already been matched case-insensitively here.
                activity.pendingDeepLink = url;
                activity.deliverPendingDeepLink();
                return true;
            }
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
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return true;
            }
            // A failure to start an external app is swallowed and the method still returns true,
            // so the WebView does not load the link itself.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Posts a JsCallbackTask with the callback name and payload to the main thread, so callers on
     * any thread, including Health Connect callbacks, can use it.
     */
    public static void postJsCallback(String callbackName, String payload) {
        mainHandler.post(new JsCallbackTask(callbackName, payload));
    }

    /**
     * Builds the ongoing upload notification, on the silent live-timer channel from API 26 and at
     * low priority before that. The status is trimmed to 120 characters, with a default text when
     * blank. On API 31 and above, ForegroundServiceHelper.setServiceBehaviorImmediate is applied
     * to the builder.
     */
    public static Notification buildUploadNotification(Context context, String status) {
        createNotificationChannels(context);
        String text = truncateText(120, status, "Uploading & analyzing workout video...");
        int sdk = Build.VERSION.SDK_INT;
        Notification.Builder builder;
        if (sdk >= 26) {
            builder = NotificationHelper.newLiveTimerBuilder(context);
        } else {
            builder = new Notification.Builder(context);
            builder.setPriority(Notification.PRIORITY_LOW);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("TalviFen \u00b7 Video Form Check").setContentText(text).setOngoing(true)
                .setOnlyAlertOnce(true).setContentIntent(mainActivityPendingIntent(context));
        builder.setCategory("progress").setVisibility(Notification.VISIBILITY_PUBLIC);
        if (sdk >= 31) {
            ForegroundServiceHelper.setServiceBehaviorImmediate(builder);
        }
        return builder.build();
    }

    /**
     * Starts or restarts the rest timer. It clears the previous tick, alarms and completion alert,
     * sets the static state and saves it, holds a wake lock until 15 s past the end, posts the
     * timer notification, arms the alarms and schedules the first tick. It is synchronised on the
     * class together with finishRestTimer, so a start and a finish cannot interleave.
     */
    public static synchronized void startRestTimer(Context context, int totalSec, long endTimeMs, String exerciseName) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        mainHandler.removeCallbacks(restTimerTickTask);
        cancelRestAlarms(applicationContext);
        NotificationManager manager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes a completion alert left over from the previous rest.
        if (manager != null) {
            manager.cancel(1002);
        }
        // At least one second remains, even for an end time already past. Example: an end 90 s
        // away gives remainingMs 90,000, an elapsed deadline 90,000 ms ahead and a wake lock of
        // 105,000 ms; an end in the past gives 1,000 ms.
        long remainingMs = Math.max(1000L, endTimeMs - System.currentTimeMillis());
        restTimerTotalSec = Math.max(1, totalSec);
        restTimerEndMs = endTimeMs;
        restTimerElapsedDeadline = SystemClock.elapsedRealtime() + remainingMs;
        restTimerExerciseName = truncateText(80, exerciseName, "");
        restTimerActive = true;
        persistRestTimerState(applicationContext, true, restTimerEndMs, restTimerTotalSec, restTimerExerciseName);
        acquireRestTimerWakeLock(applicationContext, 15000L + remainingMs);
        Notification notification = buildRestTimerNotification(applicationContext, restTimerEndMs, restTimerExerciseName);
        if (manager != null) {
            manager.notify(1001, notification);
        }
        scheduleRestAlarms(applicationContext, restTimerEndMs, restTimerElapsedDeadline, restTimerExerciseName);
        // The first tick comes after at most 250 ms, sooner only when less time than that remains.
        mainHandler.postDelayed(restTimerTickTask, Math.min(250L, remainingMs));
    }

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
     * Releases the upload wake and Wi-Fi locks if held. Both are non-reference-counted, so one
     * release frees each lock however often it was acquired.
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

    /**
     * Puts plain text on the clipboard with a label trimmed to 80 characters, falling back to the
     * app's name. The text is cut to 524,288 characters, null becomes an empty string, and
     * failures are ignored.
     */
    public static void copyToClipboard(MainActivity activity, String label, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                String clipLabel = truncateText(80, label, "TalviFen");
                if (text != null) {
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
     * Turns a picked video into a JSON document of evenly spaced, downscaled JPEG frames stored as
     * base64 data URLs. It returns an empty string when the URI cannot be resolved, the video is
     * 300 ms or shorter, fewer than six frames survive, or anything throws. Frame size, count and
     * JPEG quality follow from the duration, repeated frames are dropped, and oversized results
     * are thinned. The retriever is released on every path.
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
            // The working duration is clamped to 1.5–180 s: a 200 s video is treated as 180 s and
            // a 1 s video as 1.5 s. This bounds both the sampling span and the frame count.
            double durationSec = Math.min(180.0, Math.max(1.5, durationMs / 1000.0));
            String widthValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotationValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // 480×270 is assumed when a dimension is missing from the metadata.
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
            // Width and height swap for a 90 or 270 degree rotation, so 1920×1080 at 90 degrees
            // becomes 1080×1920.
            if (rotation == 90 || rotation == 270) {
                int swap = videoHeight;
                videoHeight = videoWidth;
                videoWidth = swap;
            }
            double maxSide = durationSec > 45.0 ? 320 : 352;
            // The scale is at most 1, so frames are never enlarged, and each side is rounded to an
            // even number of at least 64. Example: 1080×1920 in a 30 s clip has maxSide 352, scale
            // 0.1833 and a 198×352 frame.
            double scale = Math.min(1.0, maxSide / Math.max(1, Math.max(videoWidth, videoHeight)));
            int frameWidth = Math.max(64, (int) Math.round(videoWidth * scale / 2.0) * 2);
            int frameHeight = Math.max(64, (int) Math.round(videoHeight * scale / 2.0) * 2);
            double framesGuess = 4.0 * durationSec;
            // About four frames per second: clips over 9 s get 36–150 frames and shorter ones
            // 20–36. A requested count from 18 to 150 overrides this. Example: 30 s gives 120
            // frames, 5 s gives 20 and 100 s gives 150.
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
                // Times are spread evenly from 0.04 s across max(1.2, duration − 0.08) seconds.
                // With 120 frames of a 30 s clip, frame 0 is at 0.04 s and frame 119 at 29.96 s.
                double timeSec = (double) frameIndex / Math.max(1, lastIndex) * Math.max(1.2, durationSec - 0.08) + 0.04;
                long timeUs = Math.round(1E06 * timeSec);
                Bitmap bitmap = null;
                try {
                    // On API 27 and above, FrameThumbnails is asked for a scaled frame and then a
                    // scaled sync frame. Older versions grab the closest frame, then the closest
                    // sync frame, scale it themselves and recycle the full-size original.
                    if (Build.VERSION.SDK_INT >= 27) {
                        bitmap = FrameThumbnails.getScaledFrame(retriever, timeUs, frameWidth, frameHeight);
                        if (bitmap == null) {
                            bitmap = FrameThumbnails.getScaledSyncFrame(retriever, timeUs, frameWidth, frameHeight);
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
                        // The first and last frames are always kept. Other frames are dropped only
                        // when their hash equals that of the last kept frame, and previousHash
                        // moves only when a frame is kept.
                        boolean duplicate = frameIndex > 0 && frameIndex < lastIndex && width >= 4 && height >= 4
                                && hash == previousHash;
                        if (!duplicate) {
                            previousHash = hash;
                            ByteArrayOutputStream stream = new ByteArrayOutputStream(32768);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);
                            String encoded = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                            JSONObject frameJson = new JSONObject();
                            // Frame time in seconds, rounded to the millisecond.
                            frameJson.put("t", Math.round(timeSec * 1000.0) / 1000.0);
                            String dataUrl = "data:image/jpeg;base64," + encoded;
                            frameJson.put("jpegBase64", dataUrl);
                            frames.put(frameJson);
                            totalChars += dataUrl.length();
                        }
                    }
                } catch (Throwable ignored) {
                }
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
            // Thinning applies above 9,000,000 characters and 28 frames, aiming at about 8.4
            // million characters with at least 28 frames. Example: 150 frames totalling 12,000,000
            // characters give 105 targets, taken at rounded positions i × 149 / 104.
            if (totalChars > 9000000 && frames.length() > 28 && (targetCount = Math.max(28,
                    (int) Math.floor(frames.length() * 8.4E06 / Math.max(1.0, totalChars)))) < frames.length()) {
                output = new JSONArray();
                int length = frames.length();
                for (int i = 0; i < targetCount; i++) {
                    int last = length - 1;
                    output.put(frames.get(Math.min(last, (int) Math.round((double) i * last / Math.max(1, targetCount - 1)))));
                }
            }
            // The reported fps is the number of frames kept divided by the working duration, to
            // two decimals; 105 frames over 30 s give 3.5.
            double fps = Math.round(output.length() / durationSec * 100.0) / 100.0;
            JSONObject result = new JSONObject();
            result.put("format", "ck_tier1_video_stream_v1");
            result.put("fps", fps);
            result.put("durationSec", Math.round(durationSec * 1000.0) / 1000.0);
            result.put("width", frameWidth);
            result.put("height", frameHeight);
            result.put("originalFileName", name);
            result.put("originalFileSize", Math.max(0L, fileSize));
            // Only the four recording-time fields are copied from the caller's metadata JSON;
            // invalid metadata is ignored and the frames are still returned.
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
     * PUTs the body to an https URL up to three times. A 2xx response returns true and a 4xx
     * returns false at once; any other response, or an exception, waits 450 ms and then 900 ms
     * before the next try. Example: 503, then 503, then 200 returns true after about 1.35 s of
     * sleeping. A non-https URL or a null or empty body returns false without a request.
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

    /**
     * Lets callers outside the class run the Activity's default back handling, which is otherwise
     * reachable only through super inside this class.
     */
    public static void runDefaultBack(MainActivity activity) {
        activity.superOnBackPressed();
    }

    /**
     * Holds a partial wake lock for at least 3 seconds. The lock is created once and, being
     * non-reference-counted, each new acquire replaces the previous timeout; finishRestTimer's
     * 2000 ms request therefore becomes 3000 ms.
     */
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
                restTimerWakeLock.setReferenceCounted(false);
            }
            restTimerWakeLock.acquire(Math.max(3000L, timeoutMs));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Takes a partial wake lock for up to 25 minutes (1,500,000 ms) and a Wi-Fi lock, low-latency
     * from API 29 and high-performance before. The Wi-Fi lock has no timeout and is acquired only
     * when not already held; releaseUploadLocks frees both.
     */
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
                videoUploadWakeLock.acquire(1500000L);
            }
        } catch (Throwable ignored) {
        }
        try {
            WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                if (videoUploadWifiLock == null) {
                    videoUploadWifiLock = wifiManager.createWifiLock(Build.VERSION.SDK_INT >= 29
                            ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF,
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

    /**
     * Builds the ongoing rest notification, on the silent live-timer channel from API 26 and at
     * default priority before that. The chronometer counts down to endTimeMs, so the system keeps
     * the shown time current without the app reposting it. On API 31 and above,
     * setServiceBehaviorImmediate is applied, with any failure ignored.
     */
    public static Notification buildRestTimerNotification(Context context, long endTimeMs, String exerciseName) {
        createNotificationChannels(context);
        String name = truncateText(80, exerciseName, "");
        String title = name.isEmpty() ? "\u23f1 Rest" : "\u23f1 Rest \u00b7 ".concat(name);
        int sdk = Build.VERSION.SDK_INT;
        Notification.Builder builder;
        if (sdk >= 26) {
            builder = NotificationHelper.newLiveTimerBuilder(context);
        } else {
            builder = new Notification.Builder(context);
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        }
        builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle("\u23f1 Rest \u00b7 ".concat(name))
                .setContentTitle(title).setContentText("Tap to return to TalviFen").setOngoing(true)
                .setOnlyAlertOnce(true).setUsesChronometer(true).setWhen(endTimeMs).setShowWhen(true).setCategory("progress")
                .setVisibility(Notification.VISIBILITY_PUBLIC).setContentIntent(mainActivityPendingIntent(context));
        builder.setChronometerCountDown(true);
        if (sdk >= 31) {
            try {
                ForegroundServiceHelper.setServiceBehaviorImmediate(builder);
            } catch (Throwable ignored) {
            }
        }
        return builder.build();
    }

    /**
     * Cancels the one-shot job 4102 and its backup alarm; the periodic job 4101 and the expedited
     * job 4103 are left alone. The alarm is found through an equal PendingIntent, with the same
     * request code, component and action as in scheduleBackgroundSync.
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

    /**
     * Cancels the in-process listener, if any, and the broadcast alarm. PendingIntent matching
     * ignores extras, so the exercise name passed to restAlarmPendingIntent need not match the one
     * used when arming.
     */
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

    /**
     * Forgets all sync data. The memory cache becomes an empty string rather than null, so it is
     * not reloaded, and the preferences are cleared, including the authenticated flag that every
     * scheduling method checks. The cache files are deleted under cacheLock, and jobs 4101–4103
     * and the backup alarm are cancelled.
     */
    public static void clearCloudSyncData(Context context) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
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
     * Completes the rest timer once: stops ticks and alarms, saves the inactive state, vibrates,
     * shows the completion alert, removes the service's notification, updates an open page and
     * queues a BridgeTask 1.6 s later. Both alarms reach this method; the second call returns
     * early because the first has already cleared the in-memory and saved active flags.
     */
    public static synchronized void finishRestTimer(Context context, String exerciseName) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        // The exercise name comes from the running timer first, then from saved preferences when
        // only the saved state is active, then from the caller.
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
        if (!restTimerActive && !persistedActive) {
            return;
        }
        restTimerActive = false;
        restTimerEndMs = 0L;
        restTimerElapsedDeadline = 0L;
        mainHandler.removeCallbacks(restTimerTickTask);
        cancelRestAlarms(applicationContext);
        persistRestTimerState(applicationContext, false, 0L, restTimerTotalSec, exerciseName);
        // A short wake lock, raised to 3 s, keeps the device awake for the vibration and the
        // alert.
        acquireRestTimerWakeLock(applicationContext, 2000L);
        vibrateRestComplete(applicationContext);
        showRestCompleteNotification(applicationContext, exerciseName);
        if (restTimerService != null) {
            restTimerService.cancelNotification();
        }
        if (activeInstance != null && activeInstance.webView != null) {
            // A RestTimerTicker with mode 0 is posted only when an activity with a WebView exists.
            mainHandler.post(new RestTimerTicker(0));
        }
        mainHandler.postDelayed(new BridgeTask(applicationContext, 1), 1600L);
    }

    /**
     * Builds the broadcast for RestAlarmReceiver under request code 1003. FLAG_UPDATE_CURRENT
     * replaces the extras of an existing one, and FLAG_IMMUTABLE stops other senders from changing
     * it. The next-set summary extra is always empty.
     */
    public static PendingIntent restAlarmPendingIntent(Context context, String exerciseName) {
        Intent intent = new Intent(context, RestAlarmReceiver.class);
        intent.setAction("com.talvifen.journal.ACTION_REST_TIMER_EXPIRED");
        intent.putExtra("extra_exercise_name", exerciseName == null ? "" : exerciseName);
        intent.putExtra("extra_next_set_summary", "");
        return PendingIntent.getBroadcast(context, 1003, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Notification tap target. CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which then
     * receives the intent through onNewIntent instead of being recreated.
     */
    public static PendingIntent mainActivityPendingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Rebuilds the batch from the saved JSON only when the in-memory batch or the lookup map is
     * empty. Each row with a URI fills its index slot and index key, the first row becomes
     * "__latest__", and rows with a name or size add the name, lower-case, digits, name:size and
     * size keys; rows without a URI leave a null slot. batchUrisJson becomes the metadata without
     * the URIs.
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
                restored[i] = uri;
                if (i == 0) {
                    uriLookup.put("__latest__", uri);
                }
                uriLookup.put("index:" + i, uri);
                String rowFileName = row.optString("fileName", "");
                long rowFileSize = row.optLong("fileSize", 0L);
                long lastModifiedMs = row.optLong("lastModifiedMs", 0L);
                if (rowFileName != null && !rowFileName.isEmpty()) {
                    // Example: the row "clip_98765.mp4" with size 2048 adds "clip_98765.mp4",
                    // "lower:clip_98765.mp4", "digits:98765", "clip_98765.mp4:2048" and
                    // "size:2048".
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
            batchUrisJson = meta.toString();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Registers a screen-on and user-present receiver and a default-network callback on the
     * application context, once per process. The flag is set before registering, so a failed
     * registration is not retried. From API 33, registration goes through NotificationHelper,
     * since runtime receivers there must declare whether they are exported.
     */
    public static void registerSystemReceivers(Context context) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        if (!receiversRegistered.compareAndSet(false, true)) {
            return;
        }
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            ScreenStateReceiver receiver = new ScreenStateReceiver(applicationContext);
            if (Build.VERSION.SDK_INT >= 33) {
                NotificationHelper.registerScreenStateReceiver(applicationContext, receiver, filter);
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
     * Private route to super.onBackPressed for runDefaultBack.
     */
    private void superOnBackPressed() {
        super.onBackPressed();
    }

    // JobService that hands the cloud sync over to the background executor.
    public static class BackgroundCloudSyncJobService extends JobService {
        /**
         * Names the trigger from the job id: 4101 is periodic, 4103 expedited and anything else
         * one-shot. From API 28 the job's network is passed along so fetches can bind to it.
         * Returning true tells JobScheduler the work continues on the sync thread, which receives
         * the params; false is returned only when queueing fails.
         */
        @Override public boolean onStartJob(final JobParameters params) {
            final Context ctx = getApplicationContext();
            final int jobId = params != null ? params.getJobId() : 0;
            final String trigger = jobId == 4101 ? "job_periodic"
                    : jobId == 4103 ? "job_expedited" : "job_oneshot";
            Network net = null;
            if (params != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try { net = params.getNetwork(); } catch (Throwable ignored) {}
            }
            try {
                MainActivity.registerSystemReceivers(ctx);
                MainActivity.syncExecutor.execute(new CloudSyncJobRunnable(this, ctx, trigger, net, params));
                return true;
            } catch (Throwable tt) {
                return false;
            }
        }
        /**
         * Returning true asks JobScheduler to reschedule a job that was stopped before it
         * finished.
         */
        @Override public boolean onStopJob(JobParameters params) { return true; }
    }

    public static class BackgroundSyncReceiver extends BroadcastReceiver {
        /**
         * Handles the backup sync alarm and any other broadcast routed here, using the action as
         * the trigger. It registers the process receivers if needed and requests the expedited
         * job. goAsync then keeps the broadcast alive while a BackgroundTask runs on the sync
         * thread; if queueing fails, the result is finished at once.
         */
        @Override public void onReceive(final Context context, final Intent intent) {
            if (context == null) return;
            final Context ctx = context.getApplicationContext();
            final String trigger = intent != null && intent.getAction() != null
                    ? intent.getAction() : "broadcast";
            MainActivity.registerSystemReceivers(ctx);
            MainActivity.scheduleNetworkSyncJob(ctx);
            final BroadcastReceiver.PendingResult pendingResult = goAsync();
            try {
                MainActivity.syncExecutor.execute(new BackgroundTask(this, ctx, trigger, pendingResult, 0));
            } catch (Throwable ignored) {
                try { pendingResult.finish(); } catch (Throwable ignored2) {}
            }
        }
    }

    // Receives the end of the rest timer.
    public static class RestAlarmReceiver extends BroadcastReceiver {
        /**
         * Finishes the timer with the name from the alarm extra. finishRestTimer prefers the
         * running or saved name, and does nothing if the in-process alarm has already finished the
         * timer.
         */
        @Override public void onReceive(Context context, Intent intent) {
            if (context == null) return;
            String name = intent != null ? intent.getStringExtra("extra_exercise_name") : null;
            MainActivity.finishRestTimer(context.getApplicationContext(), name);
        }
    }

    // Foreground service for the rest timer.
    public static class RestTimerService extends Service {
        /**
         * Registers itself in the static field, so finishRestTimer can clear its notification.
         */
        @Override public final void onCreate() {
            super.onCreate();
            MainActivity.restTimerService = this;
        }

        @Override public IBinder onBind(Intent intent) { return null; }

        /**
         * The stop action removes the notification and stops the service. Otherwise it works out
         * seconds, end time and name from the intent, then from the running timer, which wins, or
         * from the saved state. It finishes at once if an explicit end time has passed, and
         * otherwise goes foreground with id 1001 and starts the timer if none is running.
         * START_REDELIVER_INTENT asks for the last intent to be delivered again if the process is
         * killed.
         */
        @Override public int onStartCommand(Intent intent, int flags, int startId) {
            MainActivity.restTimerService = this;
            final String action = intent != null ? intent.getAction() : null;
            if ("com.talvifen.journal.ACTION_STOP_REST_TIMER".equals(action)) {
                cancelNotification();
                stopSelf();
                return START_NOT_STICKY;
            }

            int totalSec = intent != null ? intent.getIntExtra("extra_seconds", MainActivity.restTimerTotalSec) : MainActivity.restTimerTotalSec;
            long endMs = intent != null ? intent.getLongExtra("extra_end_time_ms", MainActivity.restTimerEndMs) : MainActivity.restTimerEndMs;
            String exerciseName = intent != null && intent.getStringExtra("extra_exercise_name") != null
                    ? intent.getStringExtra("extra_exercise_name")
                    : MainActivity.restTimerExerciseName;

            if (MainActivity.restTimerActive) {
                totalSec = MainActivity.restTimerTotalSec;
                endMs = MainActivity.restTimerEndMs;
                exerciseName = MainActivity.restTimerExerciseName;
            } else {
                // Restores the exercise name and deadline from SharedPreferences.
                try {
                    SharedPreferences p = getApplicationContext().getSharedPreferences("ck_rest_timer_prefs", MODE_PRIVATE);
                    if (p.contains("exercise_name")) exerciseName = p.getString("exercise_name", exerciseName);
                    if (p.getBoolean("timer_active", false)) {
                        long persistedEnd = p.getLong("end_time_ms", 0L);
                        if (persistedEnd > 0) {
                            endMs = persistedEnd;
                            try { totalSec = p.getInt("total_sec", totalSec); } catch (Throwable ignored) {}
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // Deadline already passed: finish the timer at once.
            if (intent != null
                    && intent.hasExtra("extra_end_time_ms")
                    && endMs > 0
                    && endMs <= System.currentTimeMillis()) {
                // startForeground is still called before finishing: when started through
                // startForegroundService, the service must call it promptly even if it is about to
                // stop.
                try {
                    Notification pendingFinish = MainActivity.buildRestTimerNotification(this, endMs, exerciseName);
                    if (Build.VERSION.SDK_INT >= 34) {
                        ServiceHelpers.startRestTimerForeground(this, pendingFinish);
                    } else {
                        startForeground(1001, pendingFinish);
                    }
                } catch (Throwable ignored) {}
                MainActivity.finishRestTimer(getApplicationContext(), exerciseName);
                cancelNotification();
                stopSelf();
                return START_NOT_STICKY;
            }

            // With no explicit past end time but a stale one from state, the timer restarts for
            // its full length. Example: totalSec 90 gives an end 90,000 ms from now.
            if (endMs <= System.currentTimeMillis()) {
                endMs = System.currentTimeMillis() + Math.max(1, totalSec) * 1000L;
            }

            Notification notification = MainActivity.buildRestTimerNotification(this, endMs, exerciseName);
            try {
                if (Build.VERSION.SDK_INT >= 34) {
                    ServiceHelpers.startRestTimerForeground(this, notification);
                } else {
                    startForeground(1001, notification);
                }
            } catch (Throwable fgError) {
                // Fallback: post the notification without foreground promotion.
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(1001, notification);
            }

            // Only a fresh start calls startRestTimer; when a timer is already running, the
            // service just shows its notification.
            if (!MainActivity.restTimerActive) {
                MainActivity.startRestTimer(this, totalSec, endMs, exerciseName);
            }
            return START_REDELIVER_INTENT;
        }

        @Override public void onDestroy() {
            if (MainActivity.restTimerService == this) MainActivity.restTimerService = null;
            super.onDestroy();
        }

        /**
         * Leaves the foreground and removes notification 1001, also cancelling it directly in case
         * it was posted without foreground promotion.
         */
        public final void cancelNotification() {
            try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
            try {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(1001);
            } catch (Throwable ignored) {}
        }
    }

    // Foreground service for the S3 video upload notification.
    public static class VideoUploadService extends Service {
        @Override public final void onCreate() {
            super.onCreate();
            MainActivity.videoUploadService = this;
        }

        @Override public IBinder onBind(Intent intent) { return null; }

        /**
         * The stop action removes notification 1004 and stops the service. Otherwise the upload
         * notification shows the status from the intent or from videoUploadStatus, as a foreground
         * service through ServiceHelpers from API 29 and through plain startForeground before; if
         * that throws, the notification is posted anyway. START_STICKY lets the system restart the
         * service after a kill with a null intent, which then takes the status from the static
         * field.
         */
        @Override public int onStartCommand(Intent intent, int flags, int startId) {
            MainActivity.videoUploadService = this;
            final String action = intent != null ? intent.getAction() : null;
            if ("com.talvifen.journal.ACTION_STOP_VIDEO_UPLOAD".equals(action)) {
                try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
                try {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) nm.cancel(1004);
                } catch (Throwable ignored) {}
                stopSelf();
                return START_NOT_STICKY;
            }

            String inputStatus = intent != null && intent.getStringExtra("extra_upload_status") != null
                    ? intent.getStringExtra("extra_upload_status")
                    : MainActivity.videoUploadStatus;
            Notification notification = MainActivity.buildUploadNotification(
                this,
                inputStatus
            );
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceHelpers.startUploadForeground(this, notification);
                } else {
                    startForeground(1004, notification);
                }
            } catch (Throwable ignored) {
                try {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) nm.notify(1004, notification);
                } catch (Throwable ignored2) {}
            }
            return START_STICKY;
        }

        /**
         * Both system timeout callbacks end the upload the same way.
         */
        @Override public void onTimeout(int startId) {
            finishUpload(startId);
        }

        @Override public void onTimeout(int startId, int fgsType) {
            finishUpload(startId);
        }

        /**
         * Clears the in-progress flag, which lets background sync run again, removes the
         * foreground notification and posts BridgeTask mode 3 to the main thread.
         * stopSelf(startId) stops the service only if startId is still the latest start.
         */
        public final void finishUpload(int startId) {
            MainActivity.videoUploadInProgress = false;
            // Clears the notification and the foreground service.
            try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
            try {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(1004);
            } catch (Throwable ignored) {}
            MainActivity.mainHandler.post(new BridgeTask(this, 3));
            stopSelf(startId);
        }

        @Override public void onDestroy() {
            if (MainActivity.videoUploadService == this) MainActivity.videoUploadService = null;
            super.onDestroy();
        }
    }

    /**
     * Health Connect access for API 34 and above. The two mode flags decide writing: with
     * sReadOnlyImport set and sAllowLegacyWrite clear, write permissions are neither requested nor
     * needed, and weight writes are skipped. sLastReadMetricsMs and sIsReadingMetrics gate
     * readHealthMetricsFromHealthConnect: a new read needs 2.5 s since the last start and the flag
     * clear.
     */
    public static class HealthConnectApi34Helper {
        public static volatile boolean sAllowLegacyWrite = false;
        public static volatile boolean sReadOnlyImport = true;
        public static volatile boolean sDeduplicateWatchWorkouts = true;
        public static volatile long sLastExternalActiveCaloriesKcal = 0L;

        private static final String HEALTH_PREFS_NAME = "ck_health_sync_prefs";
        private static final String PREF_WATCH_WORKOUT_DATES = "watch_workout_dates_csv";
        public static volatile long sLastReadMetricsMs = 0L;
        public static volatile long sLastHealthMetricsReadMs = 0L;
        public static final AtomicBoolean sIsReadingMetrics = new AtomicBoolean(false);

        /**
         * Full permission list. requestHealthPermissions drops each entry containing ".WRITE_"
         * while read-only import is on, so only read permissions are requested then.
         */
        public static final String[] HEALTH_PERMS = new String[]{
                "android.permission.health.WRITE_EXERCISE",
                "android.permission.health.READ_EXERCISE",
                "android.permission.health.READ_ACTIVE_CALORIES_BURNED",
                "android.permission.health.READ_TOTAL_CALORIES_BURNED",
                "android.permission.health.WRITE_WEIGHT",
                "android.permission.health.READ_WEIGHT",
                "android.permission.health.READ_HEIGHT",
                "android.permission.health.WRITE_BODY_FAT",
                "android.permission.health.READ_BODY_FAT",
                "android.permission.health.READ_SLEEP",
                "android.permission.health.READ_HEART_RATE",
                "android.permission.health.READ_RESTING_HEART_RATE",
                "android.permission.health.READ_HEART_RATE_VARIABILITY",
                "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND",
                "android.permission.health.READ_HEALTH_DATA_HISTORY"
            };

        /**
         * Starts pagination at page 0, with -1 marking that no page token exists yet.
         */
        private static void readAllRecordsPaginated(HealthConnectManager hcm, Class recordClass, TimeInstantRangeFilter filter, int pageSize, int maxPages, Executor mainExecutor, SleepRecordSink mapper, Runnable onComplete) {
            readRecordsPageRecursive(hcm, recordClass, filter, pageSize, maxPages, 0, -1L, mainExecutor, mapper, onComplete);
        }

        /**
         * Reads one page of records and hands the result to RecordsPageCallback together with the
         * page counters. The first page asks for newest first; later pages send only the page
         * token, which carries the ordering, since a request cannot set both. If building or
         * sending the request throws, onComplete runs so the caller's completion step is not
         * skipped.
         */
        public static void readRecordsPageRecursive(HealthConnectManager hcm, Class recordClass, TimeInstantRangeFilter filter, int pageSize, int maxPages, int currentPage, long pageToken, Executor mainExecutor, SleepRecordSink mapper, Runnable onComplete) {
            try {
                ReadRecordsRequestUsingFilters.Builder builder = new ReadRecordsRequestUsingFilters.Builder(recordClass)
                    .setTimeRangeFilter(filter)
                    .setPageSize(pageSize);

                if (pageToken != -1L) {
                    builder.setPageToken(pageToken);
                } else {
                    builder.setAscending(false);
                }

                hcm.readRecords(builder.build(), mainExecutor, new RecordsPageCallback(hcm, recordClass, filter, currentPage, maxPages, pageSize, pageToken, mainExecutor, mapper, onComplete));
            } catch (Throwable ignored) {
                onComplete.run();
            }
        }

        /**
         * Deletes by id, not by time range. "ck-workout-<date>" is the client record id
         * insertWorkoutSessionDirectly writes, so the deletion targets the app's own session for
         * that day. Does nothing below API 34 or without a date.
         */
        public static void deleteTalviFenWorkoutForDate(Activity activity, HealthConnectManager hcm, String dateKey, String dedupId) {
            if (Build.VERSION.SDK_INT < 34 || activity == null || hcm == null) return;
            if (dateKey == null || dateKey.isEmpty()) return;
            try {
                // Match the app's own session for this day, plus an explicit record id when given
                List<RecordIdFilter> idFilters = new ArrayList<>();
                idFilters.add(RecordIdFilter.fromClientRecordId(ExerciseSessionRecord.class, "ck-workout-" + dateKey));
                if (dedupId != null && !dedupId.isEmpty()) {
                    idFilters.add(RecordIdFilter.fromId(ExerciseSessionRecord.class, dedupId));
                }
                hcm.deleteRecords(idFilters, activity.getMainExecutor(), new WorkoutDeleteCallback(dateKey));
            } catch (Throwable ignored) {}
        }

        /**
         * Reports Health Connect availability and permission state as a JSON string. The readiness
         * rules follow the mode: in read-only import, workouts need read exercise and read active
         * calories and weight needs read weight; otherwise the write permissions are needed as
         * well. allCoreGranted needs every group, while granted and permissionsGranted are both
         * true once any single permission is held.
         */
        public static String getHealthSyncStatusJson(Activity activity) {
            if (Build.VERSION.SDK_INT < 34 || activity == null) {
                return "{\"supported\":false,\"available\":false,\"platform\":\"android_legacy\",\"allCoreGranted\":false,\"permissionsGranted\":false,\"granted\":false}";
            }
            try {
                HealthConnectManager hcm = activity.getSystemService(HealthConnectManager.class);
                boolean available = (hcm != null);

                boolean wExerciseGranted = activity.checkSelfPermission("android.permission.health.WRITE_EXERCISE") == PackageManager.PERMISSION_GRANTED;
                boolean rExerciseGranted = activity.checkSelfPermission("android.permission.health.READ_EXERCISE") == PackageManager.PERMISSION_GRANTED;
                boolean rActiveCaloriesGranted = activity.checkSelfPermission("android.permission.health.READ_ACTIVE_CALORIES_BURNED") == PackageManager.PERMISSION_GRANTED;
                boolean rTotalCaloriesGranted = activity.checkSelfPermission("android.permission.health.READ_TOTAL_CALORIES_BURNED") == PackageManager.PERMISSION_GRANTED;

                // In read-only import mode, workout readiness does not require the write permission.
                boolean workoutsGranted = (sReadOnlyImport && !sAllowLegacyWrite) ? (rExerciseGranted && rActiveCaloriesGranted) : (wExerciseGranted && rExerciseGranted && rActiveCaloriesGranted);

                boolean permissionsGranted = workoutsGranted || wExerciseGranted || rExerciseGranted || rActiveCaloriesGranted;

                boolean rWeight = activity.checkSelfPermission("android.permission.health.READ_WEIGHT") == PackageManager.PERMISSION_GRANTED;
                boolean wWeight = activity.checkSelfPermission("android.permission.health.WRITE_WEIGHT") == PackageManager.PERMISSION_GRANTED;
                boolean rHeight = activity.checkSelfPermission("android.permission.health.READ_HEIGHT") == PackageManager.PERMISSION_GRANTED;
                boolean rBodyFat = activity.checkSelfPermission("android.permission.health.READ_BODY_FAT") == PackageManager.PERMISSION_GRANTED;
                boolean rSleep = activity.checkSelfPermission("android.permission.health.READ_SLEEP") == PackageManager.PERMISSION_GRANTED;
                boolean rHeartRate = activity.checkSelfPermission("android.permission.health.READ_HEART_RATE") == PackageManager.PERMISSION_GRANTED;
                boolean rRestingHeartRate = activity.checkSelfPermission("android.permission.health.READ_RESTING_HEART_RATE") == PackageManager.PERMISSION_GRANTED;
                boolean rHrv = activity.checkSelfPermission("android.permission.health.READ_HEART_RATE_VARIABILITY") == PackageManager.PERMISSION_GRANTED;

                // The output's readHeartRateGranted reports this combined flag, true only when all
                // three heart permissions are held.
                boolean heartGranted = rHeartRate && rRestingHeartRate && rHrv;
                boolean heartAny = rHeartRate || rRestingHeartRate || rHrv;

                boolean weightGranted = (sReadOnlyImport && !sAllowLegacyWrite) ? (rWeight) : (wWeight && rWeight);

                boolean allCoreGranted = workoutsGranted && rTotalCaloriesGranted && weightGranted && rHeight && rBodyFat && rSleep && heartGranted;
                boolean anyGranted = permissionsGranted || rTotalCaloriesGranted || rWeight || wWeight || rHeight || rBodyFat || rSleep || heartAny;
                // readHealthMetricsFromHealthConnect looks for the exact text "granted":true,
                // which only the granted key can match, because the other keys end in a capital G.
                return "{"
                    + "\"supported\":" + (available ? "true" : "false") + ","
                    + "\"available\":" + (available ? "true" : "false") + ","
                    + "\"platform\":\"android_health_connect\","
                    + "\"workoutsGranted\":" + (workoutsGranted ? "true" : "false") + ","
                + "\"writeExerciseGranted\":" + (wExerciseGranted ? "true" : "false") + ","
                + "\"readExerciseGranted\":" + (rExerciseGranted ? "true" : "false") + ","
                + "\"readActiveCaloriesGranted\":" + (rActiveCaloriesGranted ? "true" : "false") + ","
                + "\"readTotalCaloriesGranted\":" + (rTotalCaloriesGranted ? "true" : "false") + ","
                    + "\"readWeightGranted\":" + (rWeight ? "true" : "false") + ","
                + "\"writeWeightGranted\":" + (wWeight ? "true" : "false") + ","
                    + "\"readHeightGranted\":" + (rHeight ? "true" : "false") + ","
                    + "\"readBodyFatGranted\":" + (rBodyFat ? "true" : "false") + ","
                    + "\"readSleepGranted\":" + (rSleep ? "true" : "false") + ","
                    + "\"readHeartRateGranted\":" + (heartGranted ? "true" : "false") + ","
                + "\"readRestingHeartRateGranted\":" + (rRestingHeartRate ? "true" : "false") + ","
                + "\"readHrvGranted\":" + (rHrv ? "true" : "false") + ","
                + "\"allCoreGranted\":" + (allCoreGranted ? "true" : "false") + ","
                + "\"permissionsGranted\":" + (anyGranted ? "true" : "false") + ","
                    + "\"granted\":" + (anyGranted ? "true" : "false")
                    + "}";
            } catch (Throwable ignored) {
                return "{\"supported\":false,\"available\":false,\"platform\":\"android_legacy\",\"allCoreGranted\":false,\"permissionsGranted\":false,\"granted\":false}";
            }
        }

        /**
         * Writes one strength-training session for the day under client record id
         * "ck-workout-<date>", with the current time as its version, so a later write for the same
         * day replaces the earlier record. Optional segments are laid out one after another inside
         * the session, each at least 1 s long; if the session rejects them, it is written without
         * segments. The result goes to WorkoutExportCallback.
         */
        public static void insertWorkoutSessionDirectly(Activity activity, HealthConnectManager hcm, JSONObject workout, String dateKey, String title, String notes, long startTs, long endTs, int totalSets) {
            try {
                long nowMs = System.currentTimeMillis();
                Instant startInstant = Instant.ofEpochMilli(startTs);
                Instant endInstant = Instant.ofEpochMilli(endTs);

                Metadata workoutMetadata = new Metadata.Builder()
                        .setClientRecordId("ck-workout-" + dateKey)
                        .setClientRecordVersion(nowMs)
                        .setRecordingMethod(Metadata.RECORDING_METHOD_ACTIVELY_RECORDED)
                        .build();

                // Build exercise segments.
                List<ExerciseSegment> segments = new ArrayList<>();
                JSONArray jSegments = workout.optJSONArray("segments");
                if (jSegments != null && jSegments.length() > 0) {
                    long totalDuration = endTs - startTs;
                    // Give each set a small active window inside the workout instead of chaining
                    // every set back-to-back in the same minute.
                    long assumedSetMs = Math.max(2000L, totalDuration / Math.max(1, jSegments.length()));
                    long segmentCursorMs = startTs;
                    for (int i = 0; i < jSegments.length(); i++) {
                        JSONObject seg = jSegments.optJSONObject(i);
                        if (seg == null) continue;

                        long segStart;
                        long segEnd;
                        long fallbackStart = startTs + (assumedSetMs * i);

                        // Prefer startTimeMs/endTimeMs, then fall back to startEpochMs/endEpochMs.
                        if (seg.has("startTimeMs")) {
                            segStart = seg.optLong("startTimeMs", fallbackStart);
                        } else {
                            segStart = seg.optLong("startEpochMs", fallbackStart);
                        }
                        if (segStart < startTs || segStart >= endTs) {
                            segStart = fallbackStart;
                        }
                        // segStart is never before the workout start or the end of the previous
                        // segment, so segments do not overlap. Once less than 1 s of the workout
                        // is left, the remaining segments are dropped.
                        segStart = Math.max(startTs, Math.max(segmentCursorMs, segStart));
                        if (segStart >= endTs - 1000L) break;

                        long fallbackEnd = Math.min(endTs, segStart + Math.max(1000L, assumedSetMs - 500L));
                        if (seg.has("endTimeMs")) {
                            segEnd = seg.optLong("endTimeMs", fallbackEnd);
                        } else {
                            segEnd = seg.optLong("endEpochMs", fallbackEnd);
                        }
                        if (segEnd <= segStart || segEnd > endTs) {
                            segEnd = fallbackEnd;
                        }

                        // Keep all segment timestamps inside the workout and for Health Connect ≥1000ms long.
                        int compactRemaining = Math.max(0, jSegments.length() - 1 - i);
                        // One second is held back for each later segment. Example: start 0, end
                        // 600,000 and three segments without times give [0, 199,500], [200,000,
                        // 399,500] and [400,000, 599,500].
                        segEnd = Math.min(endTs - (compactRemaining * 1000L), Math.max(segStart + 1000L, segEnd));
                        if (segEnd <= segStart || segEnd > endTs) continue;
                        segmentCursorMs = segEnd;

                        int repsCount = Math.max(0, seg.optInt("reps", 0));
                        String exName = seg.optString("exerciseName", "");
                        int segType = mapExerciseSegmentType(exName);
                        ExerciseSegment.Builder segBuilder = new ExerciseSegment.Builder(
                                Instant.ofEpochMilli(segStart),
                                Instant.ofEpochMilli(segEnd),
                                segType
                        ).setRepetitionsCount(repsCount);

                        // Try setting weight via reflection (not always available on all API versions)
                        double weightKg = seg.optDouble("weightKg", 0.0);
                        if (weightKg > 0) {
                            try {
                                java.lang.reflect.Method setWeight = segBuilder.getClass().getMethod("setWeight", Mass.class);
                                setWeight.invoke(segBuilder, Mass.fromGrams(weightKg * 1000.0));
                            } catch (Throwable ignored) {}
                        }

                        // Try setting setIndex via reflection
                        try {
                            java.lang.reflect.Method setIdx = segBuilder.getClass().getMethod("setSetIndex", int.class);
                            setIdx.invoke(segBuilder, i);
                        } catch (Throwable ignored) {}

                        segments.add(segBuilder.build());
                    }
                }

                ExerciseSessionRecord.Builder sessionBuilder = new ExerciseSessionRecord.Builder(
                        workoutMetadata,
                        startInstant,
                        endInstant,
                        ExerciseSessionType.EXERCISE_SESSION_TYPE_STRENGTH_TRAINING
                ).setTitle(title);

                if (notes != null && !notes.isEmpty()) {
                    sessionBuilder.setNotes(notes);
                }

                // Fall back to a session without segments if the segments fail validation.
                ExerciseSessionRecord sessionRecord;
                if (!segments.isEmpty()) {
                    try {
                        sessionBuilder.setSegments(segments);
                        sessionRecord = sessionBuilder.build();
                    } catch (Throwable segErr) {
                        Log.w("CKHealth", "Segment validation fallback for " + dateKey + ": " + segErr.getMessage());
                        ExerciseSessionRecord.Builder fallbackBuilder = new ExerciseSessionRecord.Builder(
                                workoutMetadata, startInstant, endInstant,
                                ExerciseSessionType.EXERCISE_SESSION_TYPE_STRENGTH_TRAINING
                        ).setTitle(title);
                        if (notes != null && !notes.isEmpty()) {
                            fallbackBuilder.setNotes(notes);
                        }
                        sessionRecord = fallbackBuilder.build();
                    }
                } else {
                    sessionRecord = sessionBuilder.build();
                }

                List<Record> records = new ArrayList<>();
                records.add(sessionRecord);

                hcm.insertRecords(records, activity.getMainExecutor(), new WorkoutExportCallback(dateKey, totalSets, startInstant, endInstant, title, notes, records, activity));
            } catch (Throwable t) {
                Log.e("CKHealth", "Exception in insertWorkoutSessionDirectly", t);
            }
        }

        /**
         * True when the date equals one entry of the saved comma-separated list after trimming;
         * the comparison is exact and case-sensitive. It is synchronised on the class with
         * recordKnownWatchWorkoutDates, so the check and a merge do not run at the same time.
         */
        public static synchronized boolean isKnownWatchWorkoutDate(Context context, String dateKey) {
            if (context == null || dateKey == null || dateKey.isEmpty()) return false;
            try {
                SharedPreferences prefs = context.getApplicationContext()
                        .getSharedPreferences(HEALTH_PREFS_NAME, Context.MODE_PRIVATE);
                String csv = prefs.getString(PREF_WATCH_WORKOUT_DATES, "");
                if (csv == null || csv.isEmpty()) return false;
                for (String item : csv.split(",")) {
                    if (dateKey.equals(item != null ? item.trim() : "")) return true;
                }
            } catch (Throwable ignored) {}
            return false;
        }

        public static boolean isStrengthOrWatchWorkoutType(int sessionType, CharSequence title) {
            // Session types counted as gym-style workouts (names in mapExerciseSessionTypeName)
            if (sessionType == ExerciseSessionType.EXERCISE_SESSION_TYPE_STRENGTH_TRAINING ||
                sessionType == ExerciseSessionType.EXERCISE_SESSION_TYPE_WEIGHTLIFTING ||
                sessionType == ExerciseSessionType.EXERCISE_SESSION_TYPE_CALISTHENICS ||
                sessionType == ExerciseSessionType.EXERCISE_SESSION_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING ||
                sessionType == ExerciseSessionType.EXERCISE_SESSION_TYPE_BOOT_CAMP ||
                sessionType == ExerciseSessionType.EXERCISE_SESSION_TYPE_EXERCISE_CLASS ||
                sessionType == ExerciseSessionType.EXERCISE_SESSION_TYPE_GYMNASTICS ||
                sessionType == ExerciseSessionType.EXERCISE_SESSION_TYPE_PILATES ||
                sessionType == ExerciseSessionType.EXERCISE_SESSION_TYPE_YOGA ||
                sessionType == ExerciseSessionType.EXERCISE_SESSION_TYPE_STRETCHING ||
                sessionType == ExerciseSessionType.EXERCISE_SESSION_TYPE_ROWING_MACHINE ||
                sessionType == ExerciseSessionType.EXERCISE_SESSION_TYPE_ELLIPTICAL ||
                sessionType == ExerciseSessionType.EXERCISE_SESSION_TYPE_STAIR_CLIMBING ||
                sessionType == ExerciseSessionType.EXERCISE_SESSION_TYPE_STAIR_CLIMBING_MACHINE ||
                sessionType == ExerciseSessionType.EXERCISE_SESSION_TYPE_BIKING_STATIONARY ||
                sessionType == ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING_TREADMILL) {
                return true;
            }
            // The listed types count whatever app wrote them. Any other positive type except
            // OTHER_WORKOUT is rejected. OTHER_WORKOUT and zero or negative types are judged by the
            // session's title; for example, type 0 with a title containing "gym" counts.
            if (sessionType != ExerciseSessionType.EXERCISE_SESSION_TYPE_OTHER_WORKOUT && sessionType > 0) {
                return false;
            }
            // Title matching is by substring of the lower-cased title, so "Morning Workouts"
            // counts through "workout"; a null title matches nothing.
            String lower = title != null ? title.toString().toLowerCase() : "";
            return lower.contains("strength") ||
                lower.contains("weight") ||
                lower.contains("lift") ||
                lower.contains("gym") ||
                lower.contains("workout") ||
                lower.contains("fitness") ||
                lower.contains("crossfit") ||
                lower.contains("hiit");
        }

        /**
         * Tries, in order, the platform Health Connect permission screen for this package, the
         * androidx permission action, the Health Connect home settings and the app's system
         * details page, stopping at the first one that starts. Failures, such as no matching
         * activity, are ignored.
         */
        private static void launchHealthConnectSettings(Activity activity) {
            if (activity == null) return;
            try {
                Intent i = new Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS");
                i.putExtra(Intent.EXTRA_PACKAGE_NAME, activity.getPackageName());
                activity.startActivity(i);
                return;
            } catch (Throwable ignored) {}

            try {
                Intent i = new Intent("androidx.health.ACTION_MANAGE_HEALTH_PERMISSIONS");
                i.putExtra(Intent.EXTRA_PACKAGE_NAME, activity.getPackageName());
                activity.startActivity(i);
                return;
            } catch (Throwable ignored) {}

            try {
                activity.startActivity(new Intent("android.health.connect.action.HEALTH_HOME_SETTINGS"));
                return;
            } catch (Throwable ignored) {}

            try {
                Intent fallback = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null)
                );
                activity.startActivity(fallback);
            } catch (Throwable ignored) {}
        }

        /**
         * Maps a free-text exercise name to a segment type with lower-cased substring tests, where
         * the first match wins, so order matters. "leg curl" maps to LEG_CURL before the generic
         * curl rule, "split squat" to LUNGE before SQUAT, and "bench dip" to BENCH_PRESS because
         * the bench test comes first. Unmatched names map to WEIGHTLIFTING.
         */
        public static int mapExerciseSegmentType(String exerciseName) {
            String name = exerciseName != null ? exerciseName.toLowerCase() : "";
            // Legs
            if (name.contains("leg curl") || name.contains("hamstring curl")) return ExerciseSegmentType.EXERCISE_SEGMENT_TYPE_LEG_CURL;
            if (name.contains("leg extension") || name.contains("quad extension")) return ExerciseSegmentType.EXERCISE_SEGMENT_TYPE_LEG_EXTENSION;
            if (name.contains("lunge") || name.contains("split squat") || name.contains("bulgarian")) return ExerciseSegmentType.EXERCISE_SEGMENT_TYPE_LUNGE;
            if (name.contains("squat") || name.contains("leg press") || name.contains("hack")) return ExerciseSegmentType.EXERCISE_SEGMENT_TYPE_SQUAT;
            // Chest
            if (name.contains("bench") || name.contains("chest press") || name.contains("push-up") || name.contains("pushup")) return ExerciseSegmentType.EXERCISE_SEGMENT_TYPE_BENCH_PRESS;
            // Back and shoulders
            if (name.contains("deadlift") || name.contains("rdl") || name.contains("romanian")) return ExerciseSegmentType.EXERCISE_SEGMENT_TYPE_DEADLIFT;
            if (name.contains("shoulder press") || name.contains("overhead press") || name.contains("ohp") || name.contains("military press") || name.contains("arnold press")) return ExerciseSegmentType.EXERCISE_SEGMENT_TYPE_BARBELL_SHOULDER_PRESS;
            if (name.contains("lateral raise") || (name.contains("lateral") && name.contains("raise")) || name.contains("side raise")) return ExerciseSegmentType.EXERCISE_SEGMENT_TYPE_LATERAL_RAISE;
            // "lat " needs the trailing space; names with "lateral" and "raise" were already
            // handled above.
            if (name.contains("pull-down") || name.contains("pulldown") || name.contains("lat ") || name.contains("pull-up") || name.contains("pullup") || name.contains("chin-up") || name.contains("straight-arm") || name.contains("straight arm")) return ExerciseSegmentType.EXERCISE_SEGMENT_TYPE_LAT_PULL_DOWN;
            // Any name containing "row" lands here whatever the equipment, for example "barbell
            // row" or "seated cable row".
            if (name.contains("row")) return ExerciseSegmentType.EXERCISE_SEGMENT_TYPE_DUMBBELL_ROW;
            // Arms
            if (name.contains("tricep") || name.contains("dip") || name.contains("pushdown") || name.contains("skullcrusher")) return ExerciseSegmentType.EXERCISE_SEGMENT_TYPE_DOUBLE_ARM_TRICEPS_EXTENSION;
            if (name.contains("curl") || name.contains("bicep")) return ExerciseSegmentType.EXERCISE_SEGMENT_TYPE_ARM_CURL;
            // Core
            if (name.contains("crunch") || name.contains("abdominal") || name.contains("sit-up") || name.contains("situp") || name.contains("ab ")) return ExerciseSegmentType.EXERCISE_SEGMENT_TYPE_CRUNCH;
            if (name.contains("twist") || name.contains("woodchop") || name.contains("rotat")) return ExerciseSegmentType.EXERCISE_SEGMENT_TYPE_UPPER_TWIST;
            // Fallback
            return ExerciseSegmentType.EXERCISE_SEGMENT_TYPE_WEIGHTLIFTING;
        }

        /**
         * Returns the Health Connect constant name for each type listed in
         * isStrengthOrWatchWorkoutType. OTHER_WORKOUT and any unlisted type map to the OTHER_WORKOUT
         * name.
         */
        public static String mapExerciseSessionTypeName(int sessionType) {
            switch (sessionType) {
                case ExerciseSessionType.EXERCISE_SESSION_TYPE_STRENGTH_TRAINING: return "EXERCISE_SESSION_TYPE_STRENGTH_TRAINING";
                case ExerciseSessionType.EXERCISE_SESSION_TYPE_WEIGHTLIFTING: return "EXERCISE_SESSION_TYPE_WEIGHTLIFTING";
                case ExerciseSessionType.EXERCISE_SESSION_TYPE_CALISTHENICS: return "EXERCISE_SESSION_TYPE_CALISTHENICS";
                case ExerciseSessionType.EXERCISE_SESSION_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING: return "EXERCISE_SESSION_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING";
                case ExerciseSessionType.EXERCISE_SESSION_TYPE_EXERCISE_CLASS: return "EXERCISE_SESSION_TYPE_EXERCISE_CLASS";
                case ExerciseSessionType.EXERCISE_SESSION_TYPE_GYMNASTICS: return "EXERCISE_SESSION_TYPE_GYMNASTICS";
                case ExerciseSessionType.EXERCISE_SESSION_TYPE_BOOT_CAMP: return "EXERCISE_SESSION_TYPE_BOOT_CAMP";
                case ExerciseSessionType.EXERCISE_SESSION_TYPE_YOGA: return "EXERCISE_SESSION_TYPE_YOGA";
                case ExerciseSessionType.EXERCISE_SESSION_TYPE_PILATES: return "EXERCISE_SESSION_TYPE_PILATES";
                case ExerciseSessionType.EXERCISE_SESSION_TYPE_STRETCHING: return "EXERCISE_SESSION_TYPE_STRETCHING";
                case ExerciseSessionType.EXERCISE_SESSION_TYPE_BIKING_STATIONARY: return "EXERCISE_SESSION_TYPE_BIKING_STATIONARY";
                case ExerciseSessionType.EXERCISE_SESSION_TYPE_ELLIPTICAL: return "EXERCISE_SESSION_TYPE_ELLIPTICAL";
                case ExerciseSessionType.EXERCISE_SESSION_TYPE_ROWING_MACHINE: return "EXERCISE_SESSION_TYPE_ROWING_MACHINE";
                case ExerciseSessionType.EXERCISE_SESSION_TYPE_STAIR_CLIMBING: return "EXERCISE_SESSION_TYPE_STAIR_CLIMBING";
                case ExerciseSessionType.EXERCISE_SESSION_TYPE_STAIR_CLIMBING_MACHINE: return "EXERCISE_SESSION_TYPE_STAIR_CLIMBING_MACHINE";
                case ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING_TREADMILL: return "EXERCISE_SESSION_TYPE_RUNNING_TREADMILL";
                default: return "EXERCISE_SESSION_TYPE_OTHER_WORKOUT";
            }
        }


        /**
         * Starts ten parallel Health Connect reads on a new single-thread executor, each with its
         * own callback sharing one HealthMetricsReader. It returns early below API 34, within 2.5
         * s of the last start, while another read is marked running, or when nothing is granted;
         * in that last case the throttle is reset and the status is posted to the page instead.
         */
        public static void readHealthMetricsFromHealthConnect(Activity activity) {
            if (Build.VERSION.SDK_INT < 34 || activity == null) return;

            long nowMs = System.currentTimeMillis();
            // Example: a call 1 s after the previous start returns at once, while one 3 s after
            // proceeds.
            if (nowMs - sLastReadMetricsMs < 2500L) return;

            // If we're already reading metrics, don't start another read.
            if (!sIsReadingMetrics.compareAndSet(false, true)) {
                return;
            }

            sLastReadMetricsMs = nowMs;
            ExecutorService bgExecutor = null;
            try {
                HealthConnectManager hcm = activity.getSystemService(HealthConnectManager.class);
                if (hcm == null) {
                    sIsReadingMetrics.set(false);
                    return;
                }

                String status = getHealthSyncStatusJson(activity);
                if (status == null || !status.contains("\"granted\":true")) {
                    sLastReadMetricsMs = 0L; // Allow retry if status turns granted
                    sIsReadingMetrics.set(false);
                    if (status != null) {
                        MainActivity.postJsCallback("__onNativeHealthStatusRefreshed", status);
                    }
                    return;
                }

                // A fresh executor for each read; if starting the reads throws, it is shut down in
                // the catch block.
                bgExecutor = Executors.newSingleThreadExecutor();

                Instant now = Instant.now();
                Instant oneYearAgo = now.minus(TimeSpans.oneYear());
                Instant ninetyDaysAgo = now.minus(TimeSpans.ninetyDays());
                Instant thirtyDaysAgo = now.minus(TimeSpans.thirtyDays());
                Instant sevenDaysAgo = now.minus(TimeSpans.sevenDays());

                // Start of the local day, used as the anchor for today's calorie totals.
                Instant todayStart = LocalDate.now(ZoneId.systemDefault())
                        .atStartOfDay(ZoneId.systemDefault())
                        .toInstant();

                TimeInstantRangeFilter yearFilter = new TimeInstantRangeFilter.Builder()
                        .setStartTime(oneYearAgo).setEndTime(now).build();
                TimeInstantRangeFilter ninetyDaysFilter = new TimeInstantRangeFilter.Builder()
                        .setStartTime(ninetyDaysAgo).setEndTime(now).build();
                TimeInstantRangeFilter thirtyDaysFilter = new TimeInstantRangeFilter.Builder()
                        .setStartTime(thirtyDaysAgo).setEndTime(now).build();
                TimeInstantRangeFilter sevenDaysFilter = new TimeInstantRangeFilter.Builder()
                        .setStartTime(sevenDaysAgo).setEndTime(now).build();
                TimeInstantRangeFilter ninetyDaysCalorieFilter = new TimeInstantRangeFilter.Builder()
                        .setStartTime(ninetyDaysAgo).setEndTime(now).build();

                sLastHealthMetricsReadMs = System.currentTimeMillis();

                final double[] bodyMetrics = new double[]{-1, -1, -1, -1};

                final long[] dailyMetrics = new long[]{-1, -1, -1};
                final int[] importCounts = {0, 0};
                final String[] weightTimestamps = {"", "health_connect"};

                final List weightRecords = Collections.synchronizedList(new ArrayList<>());
                final List sleepRecords = Collections.synchronizedList(new ArrayList<>());
                final List restingHeartRateRecords = Collections.synchronizedList(new ArrayList<>());
                final List heartRateRecords = Collections.synchronizedList(new ArrayList<>());
                final List hrvRecords = Collections.synchronizedList(new ArrayList<>());
                final List watchExercises = Collections.synchronizedList(new ArrayList<>());
                final List calorieRecords = Collections.synchronizedList(new ArrayList<>());
                final List energyIntervals = Collections.synchronizedList(new ArrayList<>());

                // Starts at 10, matching the ten reads started below; the counter and every result
                // holder go to HealthMetricsReader.
                AtomicInteger pendingTasks = new AtomicInteger(10);
                final ExecutorService taskExecutor = bgExecutor;

                HealthMetricsReader finisher = new HealthMetricsReader(pendingTasks, sleepRecords, dailyMetrics, todayStart, restingHeartRateRecords, heartRateRecords, hrvRecords, bodyMetrics, calorieRecords, weightTimestamps, watchExercises, importCounts, energyIntervals, weightRecords, activity, taskExecutor);

                // Weight
                hcm.readRecords(new ReadRecordsRequestUsingFilters.Builder<>(WeightRecord.class)
                        .setTimeRangeFilter(yearFilter).setAscending(false).setPageSize(30).build(), taskExecutor, new WeightReadCallback(weightRecords, bodyMetrics, weightTimestamps, finisher));

                // Body fat
                hcm.readRecords(new ReadRecordsRequestUsingFilters.Builder<>(BodyFatRecord.class)
                        .setTimeRangeFilter(yearFilter).setAscending(false).setPageSize(5).build(), taskExecutor, new BodyFatReadCallback(bodyMetrics, finisher));

                // Sleep (paginated, up to 2000 records)
                readAllRecordsPaginated(hcm, SleepSessionRecord.class, ninetyDaysFilter, 200, 10, taskExecutor, new SleepRecordMapper(sleepRecords), finisher);

                // Resting heart rate (paginated, up to 2000 records)
                readAllRecordsPaginated(hcm, RestingHeartRateRecord.class, ninetyDaysFilter, 200, 10, taskExecutor, new RestingHeartRateReader(restingHeartRateRecords), finisher);

                // HRV RMSSD (paginated, up to 10000 records)
                readAllRecordsPaginated(hcm, HeartRateVariabilityRmssdRecord.class, ninetyDaysFilter, 500, 20, taskExecutor, new HrvReader(hrvRecords), finisher);

                // Active calories burned (90 days)
                final double[] activeCalTotal = {0.0};
                final int[] activeCalCount = {0};
                ActiveCaloriesReader activeCalReader = new ActiveCaloriesReader(activity, energyIntervals, calorieRecords, todayStart, activeCalTotal, activeCalCount);
                // Active-calorie pages end in their own BackgroundTask, which receives the totals
                // and then the shared finisher.
                Runnable activeCalFinisher = new BackgroundTask(activeCalCount, dailyMetrics, activeCalTotal, finisher);
                readAllRecordsPaginated(hcm, ActiveCaloriesBurnedRecord.class, ninetyDaysCalorieFilter, 500, 20, taskExecutor, activeCalReader, activeCalFinisher);

                // Exercise sessions
                hcm.readRecords(new ReadRecordsRequestUsingFilters.Builder<>(ExerciseSessionRecord.class)
                        .setTimeRangeFilter(thirtyDaysFilter).setAscending(false).setPageSize(40).build(), taskExecutor, new ExerciseSessionReader(activity, watchExercises, hcm, importCounts, finisher));

                // Height
                hcm.readRecords(new ReadRecordsRequestUsingFilters.Builder<>(HeightRecord.class)
                        .setTimeRangeFilter(yearFilter).setAscending(false).setPageSize(5).build(), taskExecutor, new HeightReadCallback(bodyMetrics, finisher));

                // Heart rate (7 days, paginated)
                readAllRecordsPaginated(hcm, HeartRateRecord.class, sevenDaysFilter, 100, 6, taskExecutor, new HeartRateSampleCollector(heartRateRecords), finisher);

                // Total calories burned (90 days)
                readAllRecordsPaginated(hcm, TotalCaloriesBurnedRecord.class, ninetyDaysCalorieFilter, 500, 20, taskExecutor, new ExternalCaloriesCollector(activity, energyIntervals, calorieRecords), finisher);

            } catch (Throwable t) {
                sIsReadingMetrics.set(false);
                if (bgExecutor != null) {
                    try { bgExecutor.shutdown(); } catch (Throwable ignored) {}
                }
            }
        }

        /**
         * Merges new dates into the saved comma-separated list, trimming entries and dropping
         * blanks and duplicates. The list is rebuilt from a HashSet, so the stored order is not
         * kept from one write to the next.
         */
        public static synchronized void recordKnownWatchWorkoutDates(Context context, Collection<String> dateKeys) {
            if (context == null || dateKeys == null || dateKeys.isEmpty()) return;
            try {
                SharedPreferences prefs = context.getApplicationContext()
                        .getSharedPreferences(HEALTH_PREFS_NAME, Context.MODE_PRIVATE);
                String csv = prefs.getString(PREF_WATCH_WORKOUT_DATES, "");
                HashSet<String> dates = new HashSet<>();
                if (csv != null && !csv.isEmpty()) {
                    for (String item : csv.split(",")) {
                        String clean = item != null ? item.trim() : "";
                        if (!clean.isEmpty()) dates.add(clean);
                    }
                }
                for (String dateKey : dateKeys) {
                    String clean = dateKey != null ? dateKey.trim() : "";
                    if (!clean.isEmpty()) dates.add(clean);
                }

                StringBuilder sb = new StringBuilder();
                for (String dateKey : dates) {
                    if (sb.length() > 0) sb.append(",");
                    sb.append(dateKey);
                }
                prefs.edit().putString(PREF_WATCH_WORKOUT_DATES, sb.toString()).apply();
            } catch (Throwable ignored) {}
        }

        /**
         * On API 34 and above, requests the still-missing Health Connect permissions with code
         * 102, which onRequestPermissionsResult handles. When nothing is missing, the status is
         * posted to the page at once and a metrics read starts. openSettings also opens the Health
         * Connect settings in both cases and on any error. Below API 34 it can only open settings,
         * and it reports a not-granted legacy result.
         */
        public static void requestHealthPermissions(Activity activity, boolean openSettings) {
            if (Build.VERSION.SDK_INT >= 34 && activity != null) {
                try {
                    ArrayList<String> needed = new ArrayList<>();
                    for (String perm : HEALTH_PERMS) {
                        // Skip write permissions in read-only import mode.
                        if (sReadOnlyImport && !sAllowLegacyWrite && perm != null && perm.contains(".WRITE_")) continue;
                        if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                            needed.add(perm);
                        }
                    }
                    // Reset throttle so the next readHealthMetricsFromHealthConnect fires immediately
                    // after the permission result comes back, not 2.5 seconds later.
                    sLastReadMetricsMs = 0L;

                    if (!needed.isEmpty()) {
                        activity.requestPermissions(needed.toArray(new String[0]), 102);
                        if (openSettings) {
                            launchHealthConnectSettings(activity);
                        }
                    } else {
                        // All permissions already granted; open settings only if explicitly requested.
                        if (openSettings) {
                            launchHealthConnectSettings(activity);
                        }
                        MainActivity.postJsCallback(
                                "__onNativeHealthPermissionsResult",
                                getHealthSyncStatusJson(activity)
                        );
                        readHealthMetricsFromHealthConnect(activity);
                    }
                    return;
                } catch (Throwable ignored) {
                    if (openSettings) {
                        launchHealthConnectSettings(activity);
                    }
                    return;
                }
            }

            // Legacy/unsupported devices: still open Health Connect Settings if requested
            if (openSettings && activity != null) {
                launchHealthConnectSettings(activity);
            }
            MainActivity.postJsCallback(
                "__onNativeHealthPermissionsResult",
                "{\"platform\":\"android_legacy\",\"granted\":false}"
            );
        }

        /**
         * Writes a manual weight record, plus body fat when it lies between 0 and 80 percent,
         * unless read-only import blocks writes. Both use one client record id per UTC day with
         * the current time as version, so a second entry on the same day replaces the first while
         * earlier days stay. A missing timestamp means now, and the insert result is ignored.
         */
        public static void syncBodyWeightToHealthConnect(Activity activity, double kg, double bodyFatPercent, long timestamp) {
            if (Build.VERSION.SDK_INT < 34 || activity == null || kg <= 0) return;
            // Body weight writes are also gated by read-only import mode.
            if (!sAllowLegacyWrite && sReadOnlyImport) return;
            try {
                HealthConnectManager hcm = activity.getSystemService(HealthConnectManager.class);
                if (hcm == null) return;

                Instant instant = Instant.ofEpochMilli(timestamp > 0 ? timestamp : System.currentTimeMillis());
                // Example: a timestamp at 23:30 UTC belongs to that UTC date even where the local
                // date has already moved on.
                String dateKey = instant.atZone(ZoneOffset.UTC).toLocalDate().toString();
                long nowMs = System.currentTimeMillis();
                List<Record> records = new ArrayList<>();

                // Use unique clientRecordId per date so each day's entry is separate and never overwrites earlier days.
                // RECORDING_METHOD_MANUAL_ENTRY marks this as a user-logged value.
                Metadata weightMetadata = new Metadata.Builder()
                        .setClientRecordId("ck-weight-" + dateKey)
                        .setClientRecordVersion(nowMs)
                        .setRecordingMethod(Metadata.RECORDING_METHOD_MANUAL_ENTRY)
                        .build();

                records.add(new WeightRecord.Builder(
                        weightMetadata,
                        instant,
                        Mass.fromGrams(kg * 1000.0)
                ).build());

                // Write body fat only when it lies between 0 and 80 percent.
                if (bodyFatPercent > 0.0 && bodyFatPercent < 80.0) {
                    Metadata bodyFatMetadata = new Metadata.Builder()
                            .setClientRecordId("ck-bodyfat-" + dateKey)
                            .setClientRecordVersion(nowMs)
                            .setRecordingMethod(Metadata.RECORDING_METHOD_MANUAL_ENTRY)
                            .build();
                    records.add(new BodyFatRecord.Builder(
                            bodyFatMetadata,
                            instant,
                            Percentage.fromValue(bodyFatPercent)
                    ).build());
                }
                hcm.insertRecords(records, activity.getMainExecutor(), new IgnoreResultCallback());
            } catch (Throwable t) {
            }
        }

        /**
         * Syncs one workout payload. The date key is taken from the payload, or set to today's UTC
         * date, and reduced to letters, digits, underscore and hyphen; times come from either
         * field-name pair and last at least 60 s. In read-only import, the app's session for that
         * day is deleted and a fixed result is reported. Otherwise existing sessions around the
         * day are read and WatchWorkoutScanCallback decides what to write.
         */
        public static void syncWorkoutToHealthConnect(Activity activity, String workoutJson) {
            if (Build.VERSION.SDK_INT < 34 || activity == null) return;
            if (workoutJson == null) return;

            try {
                HealthConnectManager hcm = activity.getSystemService(HealthConnectManager.class);
                if (hcm == null) return;

                JSONObject workout = new JSONObject(workoutJson);

                // Parse dateKey
                String dateKey = workout.optString("date", "").trim();
                if (dateKey.isEmpty()) {
                    // Fall back to today only if no date given
                    dateKey = Instant.now().atZone(ZoneOffset.UTC).toLocalDate().toString();
                }
                // Sanitise: keep only safe chars for clientRecordId
                dateKey = dateKey.replaceAll("[^0-9A-Za-z_-]", "");

                String title = workout.optString("title", "Acme Strength Training");
                String notes = workout.optString("notes", "");
                boolean deduplicateWithWatch = workout.optBoolean("deduplicateWatchWorkouts", sDeduplicateWatchWorkouts);
                // The payload's choice is kept in the static flag and becomes the default for
                // later calls.
                sDeduplicateWatchWorkouts = deduplicateWithWatch;

                long nowMs = System.currentTimeMillis();

                // Honor exact JSON-provided timestamps
                // Use whichever field name is present.
                long startTs = workout.has("startTimeMs")
                        ? workout.optLong("startTimeMs", nowMs - 1_800_000L)
                        : workout.optLong("startEpochMs", nowMs - 1_800_000L);
                long endTs   = workout.has("endTimeMs")
                        ? workout.optLong("endTimeMs", nowMs)
                        : workout.optLong("endEpochMs", nowMs);
                // Guarantee at least 60 seconds of session duration.
                endTs = Math.max(startTs + 60_000L, endTs);

                // Normalize to a valid local workout day
                ZoneId zone = ZoneId.systemDefault();
                LocalDate parsedDateKey = null;
                try {
                    // Only a key shaped like yyyy-MM-dd is parsed; anything else leaves
                    // parsedDateKey null.
                    if (dateKey.length() == 10 && dateKey.charAt(4) == '-' && dateKey.charAt(7) == '-') {
                        parsedDateKey = LocalDate.parse(dateKey);
                    }
                } catch (Throwable ignored) {
                    parsedDateKey = null;
                }
                if (parsedDateKey != null) {
                    try {
                        LocalDate today = LocalDate.now(zone);
                        LocalDate startLocalDate = Instant.ofEpochMilli(startTs).atZone(zone).toLocalDate();
                        // A day key that is neither today nor the workout's own local day moves the
                        // session onto that day, but never into the future.
                        if (!parsedDateKey.equals(today) && !parsedDateKey.equals(startLocalDate)) {
                            // The moved session keeps its length, at least 15 minutes, starts at
                            // TimeSpans.atReminderTime for that day and ends no later than now. It
                            // is moved only if that start is more than a minute in the past.
                            long duration = Math.max(15L * 60L * 1000L, endTs - startTs);
                            long safeStart = TimeSpans.atReminderTime(parsedDateKey)
                                    .atZone(zone).toInstant().toEpochMilli();
                            if (safeStart < nowMs - 60_000L) {
                                endTs = Math.min(nowMs, safeStart + duration);
                                startTs = safeStart;
                            }
                        }
                    } catch (Throwable ignored) {
                        // Keep the original values if date normalization fails.
                    }
                }
                // The workout day is the parsed key when valid, else the local day of the start
                // time.
                LocalDate workoutDay = parsedDateKey != null
                        ? parsedDateKey
                        : Instant.ofEpochMilli(startTs).atZone(zone).toLocalDate();

                // Total sets from the JSON summary
                int totalSets = workout.optInt("totalSets", 0);

                // Resolve how this build should export workouts
                // Writing a workout needs an explicit opt-in from the payload unless read-only import is off.
                boolean allowExport = workout.optBoolean("allowLegacyWrite", sAllowLegacyWrite);

                if (!allowExport && sReadOnlyImport) {
                    // Read-only import mode: remove the app's own session for this day, insert nothing,
                    // and report the currently known active calories.
                    deleteTalviFenWorkoutForDate(activity, hcm, dateKey, "");
                    // Reports the last known external active calories, never negative, in both
                    // calorie fields, then starts a metrics read so the page gets fresh data.
                    long activeCalories = Math.max(0L, sLastExternalActiveCaloriesKcal);
                    MainActivity.postJsCallback("__onNativeHealthWorkoutSynced",
                            "{\"ok\":true,\"platform\":\"android_health_connect\",\"readOnlyImport\":true,\"date\":\"" + dateKey +
                            "\",\"recordsInserted\":0,\"deduplicatedWithWatch\":true,\"setsSynced\":" + totalSets +
                            ",\"activeCaloriesKcal\":" + activeCalories + ",\"caloriesKcal\":" + activeCalories +
                            ",\"exportCaloriesToHealth\":false,\"syncedAt\":\"" + Instant.now().toString() + "\"}");
                    readHealthMetricsFromHealthConnect(activity);
                    return;
                }

                // Deduplication scan
                // Read existing exercise sessions around the workout day; the callback decides what to write.
                Instant checkStart = workoutDay.atStartOfDay(zone).toInstant().minus(TimeMargins.dayWindowPadding());
                Instant checkEnd   = TimeSpans.nextDay(workoutDay).atStartOfDay(zone).toInstant().plus(TimeMargins.dayWindowPadding());

                // Never ask Health Connect for a future window.
                Instant futureSafeEnd = Instant.ofEpochMilli(nowMs + 60_000L);
                // The end is capped at a minute past now; if that leaves no positive span, 24
                // hours from the start is used instead.
                if (!checkEnd.isBefore(futureSafeEnd)) checkEnd = futureSafeEnd;
                if (!checkEnd.isAfter(checkStart)) checkEnd = checkStart.plus(TimeSpans.twentyFourHours());

                TimeInstantRangeFilter dedupeFilter = new TimeInstantRangeFilter.Builder()
                        .setStartTime(checkStart)
                        .setEndTime(checkEnd)
                        .build();
                hcm.readRecords(
                        new ReadRecordsRequestUsingFilters.Builder<>(ExerciseSessionRecord.class)
                            .setTimeRangeFilter(dedupeFilter)
                            .build(),
                        activity.getMainExecutor(),
                        new WatchWorkoutScanCallback(activity, workoutDay, dateKey, deduplicateWithWatch, hcm, totalSets, startTs, endTs, workout, title, notes)
                );
            } catch (Throwable t) {
                Log.e("CKHealth", "Exception in syncWorkoutToHealthConnect", t);
            }
        }
    }
}
