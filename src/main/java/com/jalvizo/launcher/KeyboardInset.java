/*
 * Computes how many pixels of the page area the soft keyboard covers, from either an IME inset or
 * the visible window frame, never hiding more than three quarters of the page.
 */
package com.jalvizo.launcher;

public final class KeyboardInset {

    static final float MIN_PAGE_FRACTION = 0.25f;

    static final float MIN_KEYBOARD_FRACTION = 0.15f;

    private KeyboardInset() {}

    public static int fromImeInset(int pageSpaceHeight, int imeBottomInset) {
        if (pageSpaceHeight <= 0 || imeBottomInset <= 0) return 0;
        return clamp(pageSpaceHeight, imeBottomInset);
    }

    public static int fromVisibleFrame(int pageSpaceBottomOnScreen, int visibleBottomOnScreen,
                                          int pageSpaceHeight) {
        if (pageSpaceHeight <= 0) return 0;
        int coveredHeight = pageSpaceBottomOnScreen - visibleBottomOnScreen;
        // Example: page height 1000 with 120 covered is under 150 and gives 0; 900 covered is
        // clamped to 750.
        if (coveredHeight < pageSpaceHeight * MIN_KEYBOARD_FRACTION) return 0;
        return clamp(pageSpaceHeight, coveredHeight);
    }

    // Leaves at least MIN_PAGE_FRACTION of the page visible.
    private static int clamp(int pageSpaceHeight, int requested) {
        int minVisible = Math.round(pageSpaceHeight * MIN_PAGE_FRACTION);
        return Math.min(requested, pageSpaceHeight - minVisible);
    }
}
