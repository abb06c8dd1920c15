package com.jalvizo.launcher;

final class HardwareId {

    static final String GAME_PREFS = "GAME_INFO";
    static final String GAME_DEVICE_ID_KEY = "Device Id";

    private HardwareId() {}

    /**
     * Returns the first non-blank id in the order Android id, game id, fallback, untrimmed. Returns
     * null when all three are blank.
     */
    static String choose(String androidId, String gameId, String fallbackId) {
        if (!isBlank(androidId)) return androidId;
        if (!isBlank(gameId)) return gameId;
        if (!isBlank(fallbackId)) return fallbackId;
        return null;
    }

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
