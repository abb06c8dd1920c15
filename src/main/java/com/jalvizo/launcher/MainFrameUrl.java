package com.jalvizo.launcher;

/**
 * The main-frame URL that the bridge checks its callers against.
 */
public final class MainFrameUrl {

    /** Written on the UI thread, read by bridge calls on other threads. */
    private volatile String url;

    /**
     * Record a navigation that has been requested, before it commits. The
     * first request wins; later ones only take effect through
     * {@link #onNavigated(String)}.
     */
    public void onLoadRequested(String requestUrl) {
        // Only fills an empty value; once a URL is set, a request cannot replace it.
        if (url == null) url = requestUrl;
    }

    /** Record the main document that is now on screen. Ignores {@code null}. */
    public void onNavigated(String navigatedUrl) {
        if (navigatedUrl != null) url = navigatedUrl;
    }

    public String get() {
        return url;
    }

    /**
     * May the bridge answer for a caller at this main-frame URL?
     * {@code about:blank} is refused by name.
     */
    public static boolean allowsBridge(String mainFrameUrl, String baseUrl) {
        // about:blank is refused here even though isAllowedNavigation accepts it.
        if (mainFrameUrl == null || "about:blank".equals(mainFrameUrl)) return false;
        return LauncherUrls.isAllowedNavigation(mainFrameUrl, baseUrl);
    }
}
