/*
 * Turns window insets into view padding, raising the top to at least minTopInset. It consumes the
 * insets so child views do not apply them again.
 */
package com.talvifen.journal.internal;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

// Pads the view by the system bar, display cutout and IME insets, with a minimum top inset.
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    /**
     * In pixels, since it is compared directly with inset values.
     */
    public final int minTopInset;

    public InsetsPaddingListener(int minTopInset) {
        this.minTopInset = minTopInset;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (insets == null) return null;
        // On R and later, the mask includes the IME, so the bottom padding grows while the
        // keyboard is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime();
            Insets s = insets.getInsets(mask);
            // Top padding never falls below the configured minimum.
            int top = Math.max(minTopInset, s.top);
            view.setPadding(s.left, top, s.right, s.bottom);
            return WindowInsets.CONSUMED;
        } else {
            // Before R, the system-window insets supply all four sides instead of the typed mask.
            int top = Math.max(minTopInset, insets.getSystemWindowInsetTop());
            view.setPadding(insets.getSystemWindowInsetLeft(), top, insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        }
    }
}
