package com.talvifen.journal.internal;

import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {
    public static void clearLightSystemBars(WindowInsetsController controller) {
        int APPEARANCE_LIGHT_STATUS_ICONS = 8;
        int APPEARANCE_LIGHT_NAVIGATION_BARS = 16;
        // A value of 0 under this mask clears both light-appearance flags, so status and
        // navigation icons draw light.
        controller.setSystemBarsAppearance(0, APPEARANCE_LIGHT_STATUS_ICONS | APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
