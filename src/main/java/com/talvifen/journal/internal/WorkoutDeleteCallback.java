/*
 * Logs the outcome of deleting this app's workout session; neither success nor failure changes
 * state or is reported further.
 */
package com.talvifen.journal.internal;

import android.health.connect.HealthConnectException;
import android.os.OutcomeReceiver;
import android.util.Log;

public final class WorkoutDeleteCallback implements OutcomeReceiver {
    public final String sessionId;

    public WorkoutDeleteCallback(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void onResult(Object ignored) {
        Log.i("CKHealth", "Deleted duplicate Repbook session ck-workout-" + sessionId + " (Watch session present)");
    }

    @Override
    public void onError(Throwable error) {
        HealthConnectException hce = (HealthConnectException) error;
        // A failure is logged at debug level with the exception message, or "none" when the error
        // is null.
        Log.d("CKHealth", "Delete ck-workout-" + sessionId + " status: " + (hce != null ? hce.getMessage() : "none"));
    }
}
