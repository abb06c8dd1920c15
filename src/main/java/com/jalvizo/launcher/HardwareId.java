package com.jalvizo.launcher;

final class HardwareId {

    static final String GAME_PREFS = "GAME_INFO";
    static final String GAME_DEVICE_ID_KEY = "Device Id";

    private HardwareId() {}

    /**
     * Returns the first non-blank id in the order launcher, OS, game, untrimmed. Returns null when
     * all three are blank.
     */
    static String choose(String launcherId, String osId, String gameId) {
        if (!isBlank(launcherId)) return launcherId;
        if (!isBlank(osId)) return osId;
        if (!isBlank(gameId)) return gameId;
        return null;
    }

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
