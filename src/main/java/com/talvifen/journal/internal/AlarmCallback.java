package com.talvifen.journal.internal;

import android.app.AlarmManager;
import android.content.Context;

import com.talvifen.journal.MainActivity;

// Alarm listener that finishes the rest timer when the alarm fires.
public final class AlarmCallback implements AlarmManager.OnAlarmListener {
    public final Context context;
    public final String tag;

    public AlarmCallback(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    @Override
    public final void onAlarm() {
        // The application context is passed so finishing does not rely on the lifetime of the
        // stored context. The tag is forwarded as given.
        MainActivity.finishRestTimer(context.getApplicationContext(), tag);
    }
}
