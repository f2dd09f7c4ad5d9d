/*
 * Responds to any broadcast it receives by running three steps in order: it schedules the network
 * sync job, starts an async background sync, and, when the app is not in the foreground, schedules
 * the next background sync. It always uses the context given at construction, not the one passed
 * to onReceive.
 */
package com.talvifen.journal.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvifen.journal.MainActivity;

public final class ScreenStateReceiver extends BroadcastReceiver {
    public final Context context;

    public ScreenStateReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or action gives the reason "receiver:screen".
        String action = intent == null || intent.getAction() == null ? "screen" : intent.getAction();
        MainActivity.scheduleNetworkSyncJob(this.context);
        MainActivity.runBackgroundSyncAsync(this.context, "receiver:" + action, 10000L);
        if (!MainActivity.inForeground) MainActivity.scheduleBackgroundSync(this.context, true);
    }
}
