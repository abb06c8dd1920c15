/*
 * Finds and stops another running process of this app's own package, using the ActivityManager
 * running-process list. kill sends the kill signal, then polls every 50 ms for up to 3 seconds
 * until that pid leaves the list.
 */
package com.jalvizo.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;

import java.util.List;

final class GameProcess {

    private static final long EXIT_WAIT_MS = 3_000;
    private static final long EXIT_POLL_MS = 50;

    private GameProcess() {}

    static boolean isRunning(Context context) {
        return findPid(context) != -1;
    }

    static boolean kill(Context context) {
        int pid = findPid(context);
        if (pid == -1) return false;
        Process.killProcess(pid);
        long deadline = SystemClock.uptimeMillis() + EXIT_WAIT_MS;
        while (findPid(context) == pid && SystemClock.uptimeMillis() < deadline) {
            SystemClock.sleep(EXIT_POLL_MS);
        }
        // True as soon as a process was signalled, even if it is still listed when the wait ends.
        return true;
    }

    // Another process of this package than the calling one, or -1.
    static int findPid(Context context) {
        ActivityManager am = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs =
                am == null ? null : am.getRunningAppProcesses();
        // A missing service or a null list counts as no game process.
        if (procs == null) return -1;

        String self = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo proc : procs) {
            // The calling process is skipped, so only a second process named after the package
            // counts; the first match wins.
            if (self.equals(proc.processName)
                    && proc.pid != Process.myPid()) return proc.pid;
        }
        return -1;
    }
}
