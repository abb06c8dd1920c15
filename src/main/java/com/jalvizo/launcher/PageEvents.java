package com.jalvizo.launcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracks the page's readiness and a pending sign-in, and buffers payloads
 * for the page until it is ready. Every read and mutation is synchronized.
 */
public final class PageEvents {

    private boolean pageReady;
    private boolean authPending;
    private final List<String> queued = new ArrayList<>();

    /** Called by the bridge once an external authentication tab opens. */
    public synchronized void markAuthStarted() {
        authPending = true;
    }

    /** Whether a sign-in has been started and not yet completed or cancelled. */
    public synchronized boolean isAuthPending() {
        return authPending;
    }

    /**
     * Return {@code url} if it is the callback of a pending sign-in, ending
     * that sign-in; otherwise {@code null}. A cancel URL is never returned.
     */
    public synchronized String onIntentUrl(String url, String authCallbackScheme) {
        if (url == null || LauncherUrls.isCancelUrl(url)) return null;
        // A callback with no pending sign-in is dropped. A matching one clears the pending state,
        // so it is returned at most once.
        if (!authPending || !LauncherUrls.isAuthCallback(url, authCallbackScheme)) return null;
        authPending = false;
        return url;
    }

    /**
     * Convert a resume without a callback into a cancellation of the pending
     * sign-in, if there is one.
     */
    public synchronized String onResumedWithoutCallback() {
        // The cancel URL is returned at most once per pending sign-in.
        if (!authPending) return null;
        authPending = false;
        return LauncherUrls.CANCEL_URL;
    }

    /** A new page starts loading; it is not ready yet. */
    public synchronized void onPageStarted() {
        pageReady = false;
    }

    /** The page finished startup; queued payloads may be delivered. */
    public synchronized void onPageReady() {
        pageReady = true;
    }

    public synchronized void onPageFinished() {
        // A finished load also counts as ready, even without a pageReady call.
        pageReady = true;
    }

    public synchronized boolean isPageReady() {
        return pageReady;
    }

    /** Queue a payload for the page. */
    public synchronized void queue(String value) {
        // Null payloads are dropped.
        if (value != null) queued.add(value);
    }

    /** Take queued payloads for the page. Empty before readiness. */
    public synchronized List<String> drain() {
        // Payloads stay queued until the page is ready. The result is a copy, so later queue calls
        // do not change it.
        if (!pageReady || queued.isEmpty()) return Collections.emptyList();
        List<String> result = new ArrayList<>(queued);
        queued.clear();
        return result;
    }
}
