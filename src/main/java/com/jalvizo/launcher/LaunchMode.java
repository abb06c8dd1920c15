/*
 * Launch modes plus decision helpers that take plain flags and strings instead of Android objects.
 * detect and onNewIntent decide from the game state and an incoming link whether to show the
 * launcher cold, over the running game or hand control back to the game. The other methods decide
 * restacking, how to return to or start the game, and whether a process or task counts as a live
 * game.
 */
package com.jalvizo.launcher;

import android.os.Build;

public enum LaunchMode {

    COLD("cold"),
    OVERLAY("overlay"),
    RESUME_GAME("resume");

    /**
     * isAccountDeviceId needs this prefix plus at least one character: "stream-" alone is false,
     * "stream-a" is true.
     */
    public static final String ACCOUNT_DEVICE_ID_PREFIX = "stream-";

    public static final long RESTACK_GUARD_MS = 2000;

    public final String value;

    LaunchMode(String value) {
        this.value = value;
    }

    public static LaunchMode detect(String intentDataUrl, boolean gameRunning,
                                    String authCallbackScheme) {
        // With no game running every launch is cold, whatever the link.
        if (!gameRunning) return COLD;
        if (LauncherUrls.isLauncherLink(intentDataUrl)
                || LauncherUrls.isAuthCallback(intentDataUrl, authCallbackScheme)) {
            return OVERLAY;
        }
        // A running game with any other link hands control back to the game.
        return RESUME_GAME;
    }

    public enum NewIntent { HANDLE, BECOME_OVERLAY, RESUME_GAME }

    public static NewIntent onNewIntent(boolean inOverlay, String intentDataUrl,
                                        boolean gameInTask, String authCallbackScheme) {
        // Already overlaying, or no game in the task: the intent is handled in place.
        if (inOverlay || !gameInTask) return NewIntent.HANDLE;
        if (LauncherUrls.isLauncherLink(intentDataUrl)) return NewIntent.BECOME_OVERLAY;
        // An auth callback while the game is in the task is handled in place instead of becoming
        // an overlay.
        if (LauncherUrls.isAuthCallback(intentDataUrl, authCallbackScheme)) return NewIntent.HANDLE;
        return NewIntent.RESUME_GAME;
    }

    public static boolean shouldRestackOnResume(boolean inOverlay, boolean gameDirectlyBehind,
                                                long msSinceOwnRestack) {
        return inOverlay && !gameDirectlyBehind && !isOwnRestackResume(msSinceOwnRestack);
    }

    public static boolean isOwnRestackResume(long msSinceOwnRestack) {
        // A negative elapsed time never counts; 1500 ms is the launcher's own restack, 2000 ms is
        // not.
        return msSinceOwnRestack >= 0 && msSinceOwnRestack < RESTACK_GUARD_MS;
    }

    public enum GameReturn { FINISH, MOVE_GAME_TASK, START_GAME, NO_ACCOUNT }

    public static GameReturn returnToGame(boolean gameAlive,
                                          boolean inOverlay,
                                          boolean hasAccount) {
        if (!gameAlive) {
            // A dead game is started only when an account exists.
            return hasAccount ? GameReturn.START_GAME : GameReturn.NO_ACCOUNT;
        }
        return inOverlay
                ? GameReturn.FINISH
                : GameReturn.MOVE_GAME_TASK;
    }

    public static GameReturn launch(boolean startFresh,
                                    boolean gameAlive,
                                    boolean inOverlay,
                                    boolean hasAccount) {
        // A fresh start ignores whether the game is alive or the launcher is overlaying.
        if (startFresh) {
            return hasAccount ? GameReturn.START_GAME : GameReturn.NO_ACCOUNT;
        }
        return returnToGame(gameAlive, inOverlay, hasAccount);
    }

    public static boolean isAccountDeviceId(String deviceId) {
        return deviceId != null
                && deviceId.startsWith(ACCOUNT_DEVICE_ID_PREFIX)
                && deviceId.length() > ACCOUNT_DEVICE_ID_PREFIX.length();
    }

    public static boolean shouldRestackNow(boolean inOverlay, boolean finishing,
                                    boolean gameDirectlyBehind,
                                    boolean gameAlive) {
        return inOverlay && !finishing
                && !gameDirectlyBehind && gameAlive;
    }

    public static boolean coldResumeChecksGame(boolean inOverlay, boolean finishing,
                                        boolean intentJustDecided, boolean authPending) {
        return !inOverlay && !finishing
                && !intentJustDecided && !authPending;
    }

    public static boolean gameAlive(int sdk, boolean processRunning, boolean gameActivityStarted) {
        // Below API 23 a running process is enough; from API 23 the game activity must also have
        // started.
        return processRunning && (sdk < Build.VERSION_CODES.M || gameActivityStarted);
    }

    public static LaunchMode fromSaved(String value) {
        // RESUME_GAME is never restored; null or unknown values give null.
        if (COLD.value.equals(value)) return COLD;
        if (OVERLAY.value.equals(value)) return OVERLAY;
        return null;
    }

    public static boolean isLiveGameTask(int sdk, boolean running, int numActivities,
                                         String baseActivityClass, String gameActivityClass) {
        // A task is never live below API 23 or unless the game activity is its base activity.
        // From API 29 the running flag decides; before that, a task with activities does.
        if (sdk < Build.VERSION_CODES.M || gameActivityClass == null
                || !gameActivityClass.equals(baseActivityClass)) return false;
        if (sdk >= Build.VERSION_CODES.Q) return running;
        return numActivities > 0;
    }

    public static boolean isGameTaskRecord(String baseIntentClass, String baseActivityClass,
                                           String gameActivityClass) {
        // Either the base intent class or the base activity class may match the game activity.
        return gameActivityClass != null
                && (gameActivityClass.equals(baseIntentClass)
                || gameActivityClass.equals(baseActivityClass));
    }
}
