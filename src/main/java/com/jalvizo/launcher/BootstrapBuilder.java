/*
 * Builds the JSON bootstrap object for the launcher page, carrying the platform, app version, both
 * device ids, the launch mode and fixed capability flags. Blank optional ids become JSON null
 * instead of empty strings, and the running-game value is sent only for overlay launches.
 */
package com.jalvizo.launcher;

public final class BootstrapBuilder {

    private BootstrapBuilder() {}

    public static String build(String appVersion,
                               String hardwareId,
                               String accountDeviceId,
                               boolean overlay,
                               String gameRunningAs) {
        // Only the hardware id is mandatory: null, empty or whitespace-only input throws before
        // any JSON is built.
        if (isBlank(hardwareId)) {
            throw new IllegalArgumentException("hardwareId must not be blank");
        }
        // Keys and values alternate; with overlay false, launchMode is "cold" and gameRunningAs is
        // null whatever was passed.
        return BridgeJson.obj(
                "platform",         "android",
                "appVersion",       appVersion == null ? "" : appVersion,
                "hardwareDeviceId", hardwareId,
                "accountDeviceId",  blankToNull(accountDeviceId),
                "launchMode",       overlay ? "overlay" : "cold",
                "canRestartGame",   true,
                "canSignInWithApple", false,
                "gameRunningAs",    overlay ? blankToNull(gameRunningAs) : null);
    }

    private static String blankToNull(String value) {
        return isBlank(value) ? null : value;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
