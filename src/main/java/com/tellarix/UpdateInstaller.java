/*
 * Downloads an update APK with DownloadManager and opens the system installer when it completes.
 * Progress is kept in a private SharedPreferences file under the keys downloadID, url, pending and
 * waitingPermission, so it survives activity restarts. begin starts or reuses a download and marks
 * it pending. resume, run on activity resume and on completion broadcasts, reads the download
 * status. It then reports a failure, keeps waiting, sends the user once to the install permission
 * screen, or clears pending and opens the installer.
 */
package com.tellarix;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

public class UpdateInstaller {
    private static DownloadManager manager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("btct_updates", Context.MODE_PRIVATE);
    }

    public static void register(Activity activity, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From TIRAMISU the receiver's exported flag is passed explicitly. Earlier levels use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else activity.registerReceiver(receiver, filter);
    }

    /**
     * Returns 0 when there is no cursor or no row. 0 is not a DownloadManager status, so callers
     * read it as "no such download".
     */
    private static int status(DownloadManager manager, long downloadId) {
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) return 0;
        try {
            if (cursor.moveToFirst()) return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        } finally {
            // Closed on every path, including the early return.
            cursor.close();
        }
        return 0;
    }

    private static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void begin(Activity activity, String url) {
        try {
            // Anything but an https link under the updates path ending in ".apk" is silently
            // ignored.
            if (!url.startsWith("https://game-server.example/updates/") || !url.endsWith(".apk")) return;
            SharedPreferences preferences = prefs(activity);
            DownloadManager manager = manager(activity);
            long downloadId = preferences.getLong("downloadID", 0);
            // The same URL as last time reuses the recorded download where possible.
            if (url.equals(preferences.getString("url", ""))) {
                int status = status(manager, downloadId);
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // Already downloaded, so this skips a new download and goes straight to
                    // install.
                    preferences.edit().putBoolean("pending", true).putBoolean("waitingPermission", false).apply();
                    resume(activity);
                    return;
                }
                // A pending, running or paused download is not duplicated. An unknown id (0) or a
                // failed download falls through to a fresh one.
                if (status != 0 && status != DownloadManager.STATUS_FAILED) {
                    toast(activity, "Téléchargement déjà en cours. Patiente un instant.");
                    return;
                }
            }
            // The default id 0 means no earlier download to remove.
            if (downloadId > 0) manager.remove(downloadId);
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setTitle("Mise à jour Back To Car Town")
                    .setDescription("Ta ville et ton compte seront conservés.")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
            // The file goes to the app's external Downloads folder under the URL's last path
            // segment.
            long id = manager.enqueue(request);
            preferences.edit().putLong("downloadID", id).putString("url", url)
                    .putBoolean("pending", true).putBoolean("waitingPermission", false).apply();
            toast(activity, "Téléchargement lancé. L’installateur s’ouvrira quand il sera terminé.");
        } catch (Exception exception) {
            // Any failure, including from DownloadManager, only shows this message.
            toast(activity, "Téléchargement impossible. Réessaie avec une connexion active.");
        }
    }

    public static void resume(Activity activity) {
        try {
            SharedPreferences preferences = prefs(activity);
            // Nothing to do unless begin marked a download pending.
            if (!preferences.getBoolean("pending", false)) return;
            long downloadId = preferences.getLong("downloadID", 0);
            DownloadManager manager = manager(activity);
            int status = status(manager, downloadId);
            if (status == DownloadManager.STATUS_FAILED) {
                // pending stays set, so this message repeats on each resume until begin runs
                // again.
                toast(activity, "Le téléchargement a échoué. Touche à nouveau Télécharger.");
                return;
            }
            // Still running or unknown, so the completion broadcast or a later resume tries again.
            if (status != DownloadManager.STATUS_SUCCESSFUL) return;
            Uri uri = manager.getUriForDownloadedFile(downloadId);
            if (uri == null) return;
            // From O, installing packages needs the user's per-app permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                // Settings opens only once per download, and later resumes just wait for the
                // permission.
                if (!preferences.getBoolean("waitingPermission", false)) {
                    preferences.edit().putBoolean("waitingPermission", true).apply();
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:com.ctslab.mobile")));
                }
                return;
            }
            // Cleared before launching, so a later resume does not open the installer again.
            preferences.edit().putBoolean("pending", false).apply();
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // Lets the installer read the download's content URI.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (Exception exception) {
            toast(activity, "Installation indisponible. Touche Télécharger pour réessayer.");
        }
    }
}
