package com.talvifen.journal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvifen.journal.internal.BackgroundTask;

public class MainActivity$BackgroundSyncReceiver extends BroadcastReceiver {
    @Override public void onReceive(final Context context, final Intent intent) {
        if (context == null) return;
        final Context ctx = context.getApplicationContext();
        // The intent action becomes the trigger. If the intent or its action is missing,
        // "broadcast" is used.
        final String trigger = intent != null && intent.getAction() != null
                ? intent.getAction() : "broadcast";
        MainActivity.registerSystemReceivers(ctx);
        MainActivity.scheduleNetworkSyncJob(ctx);
        // goAsync keeps the broadcast open after onReceive returns. If the executor rejects the
        // task, finish is called here so the broadcast does not stay open.
        final BroadcastReceiver.PendingResult pendingResult = goAsync();
        try {
            MainActivity.backgroundExecutor.execute(new BackgroundTask(this, ctx, trigger, pendingResult, 0));
        } catch (Throwable ignored) {
            try { pendingResult.finish(); } catch (Throwable ignored2) {}
        }
    }
}
