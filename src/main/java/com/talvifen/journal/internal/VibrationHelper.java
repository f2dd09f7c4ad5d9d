/*
 * Builds vibration attributes with alarm usage, so the platform classes the vibration as an alarm.
 */
package com.talvifen.journal.internal;

import android.os.VibrationAttributes;

public abstract class VibrationHelper {
    public static VibrationAttributes alarmVibrationAttributes() {
        return VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM);
    }
}
