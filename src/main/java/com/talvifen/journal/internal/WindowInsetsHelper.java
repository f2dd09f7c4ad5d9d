/*
 * Clears the light status-bar and navigation-bar appearance flags, passing 0 under that mask so
 * other appearance flags stay unchanged and bar icons draw light.
 */
package com.talvifen.journal.internal;

import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {
    public static void clearLightSystemBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
