package com.jalvizo.launcher;

/**
 * Decides whether the launcher page has failed to come up.
 *
 * <p>The clock is passed in rather than read, so the decision can be tested
 * without waiting.
 */
public final class LoadWatchdog {

    /** How long after the page finished loading it may stay not ready. */
    public static final long TIMEOUT_MS = 8_000L;

    /** How long a load may run before we stop waiting. */
    public static final long LOAD_TIMEOUT_MS = 20_000L;

    /**
     * -1 means unset. Times come from the clock the caller passes in.
     */
    private long loadStartedAtMs = -1L;
    private long finishedAtMs = -1L;
    private boolean pageReady;
    private boolean mainFrameError;

    public void onLoadStarted(long atMs) {
        loadStartedAtMs = atMs;
    }

    public void onPageFinished(long atMs) {
        // A finished load stops the load timer; the ready window takes over from here.
        loadStartedAtMs = -1;
        // Only the first finish starts the window; re-arming it on every
        // finish could keep the watchdog from ever firing.
        if (finishedAtMs < 0) finishedAtMs = atMs;
    }

    /** The page called {@code LauncherBridge.pageReady()}. */
    public void onPageReady() {
        loadStartedAtMs = -1;
        pageReady = true;
    }

    public void onMainFrameError() {
        mainFrameError = true;
    }

    /** Whether the fallback should be shown now. */
    public boolean shouldShowFallback(long atMs) {
        // A main-frame error forces the fallback even after the page reported ready.
        if (mainFrameError) return true;
        if (pageReady) return false;
        // For example, a load started at 1000 with no finish shows the fallback from 21000 on.
        if (loadStartedAtMs >= 0 && atMs - loadStartedAtMs >= LOAD_TIMEOUT_MS) return true;
        // For example, a first finish at 5000 with no ready call shows the fallback from 13000 on.
        return finishedAtMs >= 0 && atMs - finishedAtMs >= TIMEOUT_MS;
    }

    /**
     * Required before watching a new load, since only the first finish is ever recorded.
     */
    public void reset() {
        loadStartedAtMs = -1;
        finishedAtMs = -1;
        pageReady = false;
        mainFrameError = false;
    }
}
