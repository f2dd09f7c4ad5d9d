/*
 * Outcome receiver that discards both the result and the error, for calls whose outcome isn't
 * needed.
 */
package com.talvifen.journal.internal;

import android.os.OutcomeReceiver;

public final class IgnoreResultCallback implements OutcomeReceiver {
    @Override
    public void onResult(Object out) {
    }

    @Override
    public void onError(Throwable error) {
    }
}
