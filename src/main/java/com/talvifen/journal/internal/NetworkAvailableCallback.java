/*
 * When a network becomes available and the app is not in the foreground, runs an async background
 * sync tagged "network_available" with a 15000 value.
 */
package com.talvifen.journal.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.talvifen.journal.MainActivity;

public final class NetworkAvailableCallback extends ConnectivityManager.NetworkCallback {
    public final Context context;
    public NetworkAvailableCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onAvailable(Network network) {
        if (!MainActivity.inForeground) MainActivity.runBackgroundSyncAsync(this.context, "network_available", 15000L);
    }
}
