package com.jalvizo.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Routes a {@code cts://} link away from the browser.
 *
 * <p>Nothing on {@code cts://} leaves the process. A launcher link opens the
 * launcher; a game link is dropped.
 */
public final class LauncherLink {

    private LauncherLink() {}

    /**
     * Handle {@code url} if it is ours, and report whether it was.
     *
     * <p>Returning {@code true} means the caller must not treat the link as a
     * web address.
     */
    public static boolean handle(Activity activity, String url) {
        // Checked before the scheme test, which would otherwise claim it.
        if (AppMessages.CHECK_LINK.equals(url)) {
            try {
                // LinkageError is caught too, so nothing thrown by AppMessages escapes link
                // handling.
                AppMessages.tick(activity);
            } catch (RuntimeException | LinkageError failure) {
                Log.w(TAG, "Could not check app messages", failure);
            }
            return true;
        }

        if (!LauncherUrls.isCartownLink(url)) return false;

        if (LauncherUrls.isLauncherLink(url)) {
            try {
                // setClass makes the intent explicit, so only LauncherActivity can receive it.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LauncherUrls.LAUNCHER_LINK))
                        .setClass(activity, LauncherActivity.class));
            } catch (RuntimeException e) {
                Log.e(TAG, "Could not open the launcher overlay", e);
            }
        } else {
            // A game link is dropped but still reported as handled, so it never reaches a browser.
            Log.w(TAG, "Ignored game link " + LauncherActivity.withoutQuery(url));
        }
        return true;
    }

    private static final String TAG = "CarTownLauncher";
}
