/*
 * Looks up and acts on this app's tasks in the recent-tasks list: finding the task that holds a
 * given activity, finding a live game task, bringing a task to the front, and removing game task
 * records. All scans go through appTasks and taskInfo, which turn system failures into an empty
 * list or a null entry. That way one broken task is skipped instead of aborting the scan.
 * LaunchMode decides what counts as a live game task or a game task record, and this class feeds
 * it only the task fields that the running API level exposes.
 */
package com.jalvizo.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.Collections;
import java.util.List;

final class AppTasks {
    private static final String TAG = "CarTownLauncher";

    private AppTasks() {}

    /**
     * Returns the task whose id matches the launcher's own task id, or null when none matches.
     */
    static ActivityManager.AppTask findOwnTask(final Activity launcher) {
        final int ownTaskId = launcher.getTaskId();
        for (ActivityManager.AppTask task : appTasks(launcher)) {
            final ActivityManager.RecentTaskInfo info = taskInfo(task);
            if (info != null && taskId(info) == ownTaskId) return task;
        }
        return null;
    }

    /**
     * Returns the first matching task in list order, or null. Below M this is always null, because
     * isLiveGameTask rejects every task there.
     */
    static ActivityManager.AppTask findLiveGameTask(final Context context,
            final String gameActivityClass) {
        for (ActivityManager.AppTask task : appTasks(context)) {
            final ActivityManager.RecentTaskInfo info = taskInfo(task);
            if (info != null && isLiveGameTask(info, gameActivityClass)) return task;
        }
        return null;
    }

    static boolean moveToFront(final ActivityManager.AppTask task) {
        // Reports false without touching the task when it is null or the API level is below M.
        if (task == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        try {
            task.moveToFront();
            return true;
        } catch (final RuntimeException error) {
            Log.w(TAG, "Could not move a task to the front", error);
            return false;
        }
    }

    /**
     * Returns how many game task records were removed.
     */
    static int removeGameTasks(final Context context, final String gameActivityClass) {
        int removed = 0;
        for (ActivityManager.AppTask task : appTasks(context)) {
            final ActivityManager.RecentTaskInfo info = taskInfo(task);
            // Each game task gets a second removal attempt if the first one fails.
            if (info == null || !isGameTaskRecord(info, gameActivityClass)
                    || (!finishAndRemove(task) && !finishAndRemove(task))) continue;
            // Counted only when one of the two removal attempts succeeded.
            removed++;
        }
        return removed;
    }

    private static boolean finishAndRemove(final ActivityManager.AppTask task) {
        try {
            task.finishAndRemoveTask();
            return true;
        } catch (final RuntimeException error) {
            Log.e(TAG, "Could not remove a game task", error);
            return false;
        }
    }

    private static List<ActivityManager.AppTask> appTasks(final Context context) {
        final ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without the service, every caller sees no tasks.
        if (manager == null) return Collections.emptyList();
        try {
            final List<ActivityManager.AppTask> tasks = manager.getAppTasks();
            // A null list becomes empty, so callers loop without a null check.
            return tasks == null ? Collections.<ActivityManager.AppTask>emptyList() : tasks;
        } catch (final RuntimeException error) {
            Log.w(TAG, "Could not list the app tasks", error);
            return Collections.emptyList();
        }
    }

    private static ActivityManager.RecentTaskInfo taskInfo(final ActivityManager.AppTask task) {
        try {
            return task.getTaskInfo();
        } catch (final RuntimeException error) {
            // A failure for one task must not hide the other tasks.
            return null;
        }
    }

    private static boolean isLiveGameTask(final ActivityManager.RecentTaskInfo info,
            final String gameActivityClass) {
        // baseActivity and numActivities are only read from M, and isRunning only from Q. Below Q,
        // running is passed as false, and LaunchMode receives the SDK level to weigh that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        final String baseActivity = info.baseActivity == null ? null : info.baseActivity.getClassName();
        final boolean running = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info.isRunning;
        return LaunchMode.isLiveGameTask(Build.VERSION.SDK_INT, running, info.numActivities,
                baseActivity, gameActivityClass);
    }

    private static boolean isGameTaskRecord(final ActivityManager.RecentTaskInfo info,
            final String gameActivityClass) {
        // The class the task was started with. A null base intent or a null component gives null.
        final String intentComponent = info.baseIntent == null ? null
                : (info.baseIntent.getComponent() == null ? null
                : info.baseIntent.getComponent().getClassName());
        // Below M only the intent component is available, so baseActivity is passed as null.
        final String baseActivity = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? null
                : (info.baseActivity == null ? null : info.baseActivity.getClassName());
        return LaunchMode.isGameTaskRecord(intentComponent, baseActivity, gameActivityClass);
    }

    private static int taskId(final ActivityManager.RecentTaskInfo info) {
        // taskId is read from Q. Earlier levels use persistentId, the value compared with
        // Activity.getTaskId.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? info.taskId : info.persistentId;
    }
}
