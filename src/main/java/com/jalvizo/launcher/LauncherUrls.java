package com.jalvizo.launcher;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Pure URL classification for the launcher. Every method here is
 * deterministic and Android-free: which frames may reach the bridge, which
 * navigations stay in the WebView, which intents complete a sign-in.
 */
public final class LauncherUrls {

    /** The cancel callback. */
    public static final String CANCEL_URL = "cts://auth/cancelled";

    /** The custom scheme of launcher and game links. */
    private static final String LINK_SCHEME = "cts";
    private static final String AUTH_PREFIX = "//auth/";

    /** The link that opens the launcher. */
    public static final String LAUNCHER_LINK = "cts://launch";

    private static final String WEB_CALLBACK_PATH = "/oauth2redirect";

    private LauncherUrls() {}

    /**
     * Whether a navigation may proceed inside the WebView: {@code about:blank},
     * or a URL on the launcher's scheme, host and port under its directory.
     */
    public static boolean isAllowedNavigation(String url, String launcherUrl) {
        if (url == null || launcherUrl == null) return false;
        if ("about:blank".equals(url)) return true;

        // Both URLs need a scheme and a host, so opaque or host-less URLs fail here.
        URI candidate = parseHierarchical(url);
        URI base = parseHierarchical(launcherUrl);
        if (candidate == null || base == null) return false;
        if (candidate.getRawUserInfo() != null) return false; // no userinfo tricks

        String candidatePath = candidate.getPath();
        String basePath = directoryPath(base.getPath());
        if (basePath == null) return false; // misconfigured base — fail closed
        if (!candidate.getScheme().equalsIgnoreCase(base.getScheme())) return false;
        if (!candidate.getHost().equalsIgnoreCase(base.getHost())) return false;
        if (effectivePort(candidate) != effectivePort(base)) return false;
        // Dot segments are refused rather than normalised, so "/launcher/../x" cannot pass the
        // prefix test below.
        if (candidatePath != null && hasDotSegment(candidatePath)) return false;
        // basePath always ends in '/', so "/launcher-x" does not match a "/launcher/" base.
        return candidatePath != null && candidatePath.startsWith(basePath);
    }

    /**
     * Whether an intent that brought us back to the foreground carries a
     * sign-in callback: a {@code cts://auth/} link, or the OAuth redirect on
     * {@code webCallbackScheme}.
     */
    public static boolean isAuthCallback(String url, String webCallbackScheme) {
        if (url == null) return false;

        // Plain string parsing: no URI constructor is involved here.
        int colon = url.indexOf(':');
        // A URL with no colon, or one starting with a colon, has no scheme and is not a callback.
        if (colon <= 0) return false;
        String scheme = url.substring(0, colon);
        String suffix = url.substring(colon + 1);
        if (scheme.equalsIgnoreCase(LINK_SCHEME)) {
            return suffix.regionMatches(true, 0, AUTH_PREFIX, 0, AUTH_PREFIX.length());
        }
        // A null or empty web scheme disables this branch entirely.
        return webCallbackScheme != null
                && !webCallbackScheme.isEmpty()
                && scheme.equalsIgnoreCase(webCallbackScheme)
                && suffix.startsWith(WEB_CALLBACK_PATH)
                && endsPathSegment(suffix, WEB_CALLBACK_PATH.length());
    }

    /** Whether {@code url} is the explicit-cancel return. */
    public static boolean isCancelUrl(String url) {
        return url != null
                && url.regionMatches(true, 0, CANCEL_URL, 0, CANCEL_URL.length())
                && endsPathSegment(url, CANCEL_URL.length());
    }

    /**
     * Whether {@code url} is any {@code cts://} link. Everything on that
     * scheme must stay inside the app, whoever it is meant for.
     */
    public static boolean isCartownLink(String url) {
        return url != null && url.regionMatches(true, 0, "cts://", 0, "cts://".length());
    }

    /** Whether {@code url} is a link to the launcher itself. */
    public static boolean isLauncherLink(String url) {
        return url != null
                && url.regionMatches(true, 0, LAUNCHER_LINK, 0, LAUNCHER_LINK.length())
                && endsPathSegment(url, LAUNCHER_LINK.length());
    }

    private static URI parseHierarchical(String value) {
        try {
            URI uri = new URI(value);
            // The constructor accepts URIs without a host, so these are rejected here.
            return uri.getScheme() == null || uri.getHost() == null ? null : uri;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private static String directoryPath(String path) {
        if (path == null || path.isEmpty()) return null;
        // For example, a base path of "/launcher" becomes "/launcher/".
        return path.endsWith("/") ? path : path + "/";
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() != -1) return uri.getPort();
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("https")) return 443;
        if (scheme.equals("http")) return 80;
        // Other schemes without an explicit port give -1, and two such URIs compare equal.
        return -1;
    }

    private static boolean hasDotSegment(String path) {
        for (String segment : path.split("/", -1)) {
            // Whole segments are compared, so names such as "..a" are allowed.
            if (segment.equals(".") || segment.equals("..")) return true;
        }
        return false;
    }

    private static boolean endsPathSegment(String url, int expectedEndIndex) {
        return expectedEndIndex >= url.length()
                || url.charAt(expectedEndIndex) == '?'
                || url.charAt(expectedEndIndex) == '#'
                || url.charAt(expectedEndIndex) == '/';
    }
}
