/*
 * Boots the real MainActivity on Robolectric after starting CloudStandIn and installing
 * HealthConnectStore. It then invokes onPageFinished by hand for the last loaded URL and prints a
 * startup report instead of asserting. The report covers the page and the webReady flag, which
 * class is registered under each bridge name, the health sync status, the notification channels
 * and the pending jobs.
 */
package com.talvifen.journal;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.webkit.WebView;

import com.talvifen.journal.internal.JsBridge;
import com.talvifen.journal.stubs.CloudStandIn;
import com.talvifen.journal.stubs.HealthConnectStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the real MainActivity through its lifecycle on Robolectric, lets the bundled
 * page report ready as the WebView does, and prints what came up. Run with
 * {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        CloudStandIn cloud = CloudStandIn.start();
        System.out.println("Cloud stand-in: " + cloud.baseUrl());
        HealthConnectStore.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.webView;
        String page = shadowOf(webView).getLastLoadedUrl();
        // Robolectric's WebView loads no page, so the ready callback is invoked here by hand.
        // Idling afterwards runs whatever it posted.
        webView.getWebViewClient().onPageFinished(webView, page);
        ShadowLooper.idleMainLooper();
        System.out.println("Started " + activity.getPackageName() + " " + activity.getClass().getSimpleName());
        System.out.println("Page: " + page + " (ready: " + activity.webReady + ")");
        for (String name : new String[]{"AndroidBridge", "CoachJournalNative"}) {
            // Null means no interface is registered under that name, which is reported as missing.
            Object bridge = shadowOf(webView).getJavascriptInterface(name);
            System.out.println("Bridge " + name + ": " + (bridge == null ? "missing" : bridge.getClass().getSimpleName()));
        }
        // The cast assumes AndroidBridge is registered and is a JsBridge. Otherwise this line
        // throws before health is read.
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
        String health = bridge.getHealthSyncStatus();
        // A plain substring match on the status JSON text, so any other spacing around the colon
        // is reported as unavailable.
        System.out.println("Health Connect: " + (health.contains("\"available\":true") ? "available " : "unavailable ") + health);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (NotificationChannel channel : notifications.getNotificationChannels()) {
            System.out.println("Notification channel: " + channel.getId() + " (" + channel.getName() + ")");
        }
        JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        System.out.println("Pending jobs: " + jobs.getAllPendingJobs().size());
        // Lists each pending job's id and its service's short class name, relative to the package.
        for (JobInfo job : jobs.getAllPendingJobs()) {
            System.out.println("  job " + job.getId() + " -> " + job.getService().getShortClassName());
        }
        cloud.stop();
    }
}
