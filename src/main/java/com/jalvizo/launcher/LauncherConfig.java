package com.jalvizo.launcher;

/**
 * Launcher-specific constants.
 */
public final class LauncherConfig {

    public static final String APP_BUILD = "1022";
    /**
     * The part after '+' repeats APP_BUILD, so keep the two in step.
     */
    public static final String APP_VERSION = "1.0.13+1022";

    /** The redirect scheme of the Google OAuth client. */
    public static final String GOOGLE_SCHEME =
            "com.googleusercontent.apps.YOUR_GOOGLE_CLIENT_ID";

    /**
     * The launcher page. Only this page's top frame may use the bridge.
     */
    public static final String LAUNCHER_URL =
            "https://launcher.example/launcher/";

    private LauncherConfig() {}
}
