package com.jalvizo.launcher;

/**
 * Resolves which game a game-start is recorded under: a positive pid that
 * differs from the running one selects that pid's game, anything else falls
 * back to the running game.
 */
public final class RunningGame {

    /** The identifier to record the launch under. */
    public final String with;
    /**
     * Non-null when the pid resolved to a different game than the running one;
     * {@code null} otherwise.
     */
    public final Integer pidToRecord;

    private RunningGame(String with, Integer pidToRecord) {
        this.with = with;
        this.pidToRecord = pidToRecord;
    }

    /**
     * @param pid          the pid reported by the caller
     * @param runningPid   the running game's pid
     * @param runningWith  the running game's identifier
     * @param pidWith      the pid-resolved game's identifier
     */
    public static RunningGame resolve(int pid, int runningPid, String runningWith, String pidWith) {
        if (pid > 0 && pid != runningPid) return new RunningGame(pidWith, pid);
        return new RunningGame(runningWith, null);
    }
}
