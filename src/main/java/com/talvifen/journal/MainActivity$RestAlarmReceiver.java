package com.talvifen.journal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Riceve il termine del timer di recupero.
public class MainActivity$RestAlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        // A null intent or a missing extra passes a null name to finishRestTimer.
        String name = intent != null ? intent.getStringExtra("extra_exercise_name") : null;
        MainActivity.finishRestTimer(context.getApplicationContext(), name);
    }
}
