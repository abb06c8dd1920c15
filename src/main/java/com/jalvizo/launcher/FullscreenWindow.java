package com.jalvizo.launcher;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Lets a window draw into the display cutout.
 */
final class FullscreenWindow {

    private FullscreenWindow() {}

    /**
     * From API 28 the window extends into the cutout on the short edges; with {@code always} it
     * does so on every edge where the platform allows it (API 30 and up). Below API 28 nothing
     * changes.
     */
    static void extendIntoCutout(Window window, boolean always) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = always && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);
    }
}
