package com.jalvizo.launcher;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.IOException;

/**
 * Everything the launcher page may invoke.
 *
 * <p>The page calls these as {@code window.CarTownLauncher.<method>(...)}.
 * Each method returns either {@code null} on success or a JSON error string
 * for the caller to handle.
 *
 * <p>This object is registered with the WebView, and a registered object is
 * reachable by whatever the page loads next. Only the launcher page may use
 * it, so every method refuses to run unless the top-level page is the
 * configured launcher URL — see {@link #originAllowed()}.
 */
final class LauncherBridge {

    /**
     * The same string names the object for the page and tags every bridge log line.
     */
    static final String JS_NAME = "CarTownLauncher";
    private static final String TAG = JS_NAME;

    /**
     * Built once, since these errors carry no per-call detail.
     */
    private static final String ORIGIN_DENIED =
            BridgeJson.error("origin not allowed", "failed");
    private static final String NO_ACCOUNT = BridgeJson.error(
            "Sign in before starting the game", "failed");
    private static final String CLOSING =
            BridgeJson.error("launcher is closing", "failed");

    private final LauncherActivity activity;
    private final LauncherStore store;
    private final PageEvents pageEvents;

    LauncherBridge(LauncherActivity activity, LauncherStore store, PageEvents pageEvents) {
        this.activity = activity;
        this.store = store;
        this.pageEvents = pageEvents;
    }

    @JavascriptInterface
    public String getBootstrap() {
        if (!originAllowed()) return ORIGIN_DENIED;
        try {
            // Any read failure comes back to the page as a JSON error, like every other method
            // here.
            return BootstrapBuilder.build(
                    LauncherConfig.APP_VERSION,
                    store.hardwareId(),
                    store.readOverride(),
                    activity.isOverlay(),
                    store.readLastStartedWith());
        } catch (IOException | RuntimeException e) {
            return failure("Could not read the launcher state", e);
        }
    }

    @JavascriptInterface
    public String getSession() {
        if (!originAllowed()) return ORIGIN_DENIED;
        try {
            return store.readSession();
        } catch (RuntimeException e) {
            return failure("Could not read the session", e);
        }
    }

    @JavascriptInterface
    public String setSession(String sessionJson) {
        if (!originAllowed()) return ORIGIN_DENIED;
        try {
            store.writeSession(sessionJson);
            // Never the session payload itself.
            Log.i(TAG, sessionJson == null ? "Session cleared" : "Session saved");
            return null;
        } catch (IOException | RuntimeException e) {
            return failure("Could not save the session", e);
        }
    }

    @JavascriptInterface
    public String setAccountDeviceId(String deviceId) {
        if (!originAllowed()) return ORIGIN_DENIED;
        try {
            store.writeOverride(deviceId);
            // Logged through LauncherActivity.shortId rather than in full.
            Log.i(TAG, "Account device id set to " + LauncherActivity.shortId(deviceId));
            return null;
        } catch (IOException | RuntimeException e) {
            return failure("Could not save the account device id", e);
        }
    }

    @JavascriptInterface
    public String startGame() {
        if (!originAllowed()) return ORIGIN_DENIED;

        // A game that is already running keeps the account it was started
        // with; only a new start is checked and recorded.
        if (!activity.isGameAlive()) {
            // The account check precedes recording, so a refused start writes nothing.
            String refused = requireAccount();
            if (refused != null) return refused;

            // Recorded before the launch is posted; if saving fails, nothing is launched.
            String persistFailed = recordLaunch();
            if (persistFailed != null) return persistFailed;
        }

        // Nothing was stopped here, so no fresh task is requested.
        postLaunch(false);
        return null;
    }

    @JavascriptInterface
    public String restartGame() {
        if (!originAllowed()) return ORIGIN_DENIED;

        // The guard must precede the stop below: killing the game and then
        // declining to relaunch would leave neither running.
        if (activity.isFinishing()) return CLOSING;

        String refused = requireAccount();
        if (refused != null) return refused;

        // Recorded before the kill, so a failed save leaves the running game untouched.
        String persistFailed = recordLaunch();
        if (persistFailed != null) return persistFailed;

        final boolean stopped;
        final String note;
        try {
            // kill reports whether a game was actually running, and that result picks the launch
            // mode below.
            stopped = GameProcess.kill(activity);
            note = stopped
                    ? "Stopped the running game for a restart"
                    : "No running game; starting it";
        } catch (RuntimeException e) {
            return failure("Could not stop the running game", e);
        }
        Log.i(TAG, note);

        // A fresh task is used only when a running game was just stopped.
        postLaunch(stopped);
        return null;
    }

    @JavascriptInterface
    public String returnToStart() {
        if (!originAllowed()) return ORIGIN_DENIED;
        if (activity.isFinishing()) return CLOSING;

        // Stop the game first; the launcher is only reopened once it is gone.
        final boolean stopped;
        try {
            stopped = activity.stopGameForStart();
        } catch (RuntimeException e) {
            return failure("Could not stop the running game", e);
        }
        // False means the game is still alive, so the launcher is not reopened.
        if (!stopped) {
            // The game is still running, so stay where we are.
            return null;
        }

        activity.runOnMain(new Runnable() {
            @Override public void run() {
                activity.reopenCold();
            }
        });
        return null;
    }

    @JavascriptInterface
    public String closeOverlay() {
        if (!originAllowed()) return ORIGIN_DENIED;
        // Unlike the start and stop calls, this has no isFinishing guard.
        activity.runOnMain(new Runnable() {
            @Override public void run() {
                activity.returnToGame();
            }
        });
        return null;
    }

    @JavascriptInterface
    public String openAuth(String url) {
        if (!originAllowed()) return ORIGIN_DENIED;
        return openBrowser(url, true);
    }

    @JavascriptInterface
    public String openExternal(String url) {
        if (!originAllowed()) return ORIGIN_DENIED;
        return openBrowser(url, false);
    }

    /** The page calls this once it is ready to receive events. */
    @JavascriptInterface
    public String pageReady() {
        if (!originAllowed()) return ORIGIN_DENIED;
        activity.runOnMain(new Runnable() {
            @Override public void run() {
                activity.onPageReadyCalled();
            }
        });
        return null;
    }

    // ------------------------------------------------------------------
    // Helpers

    private String requireAccount() {
        // Returns null when an account exists, otherwise the error to hand back. An unreadable
        // override also refuses the start.
        final boolean signedIn;
        try {
            signedIn = store.hasAccount();
        } catch (IOException | RuntimeException e) {
            return failure("Could not read the account device id", e);
        }
        if (!signedIn) {
            Log.w(TAG, "Refused to start the game without an account device id");
            return NO_ACCOUNT;
        }
        return null;
    }

    /**
     * Record the account the game is about to start with, synchronously, so a
     * launch that cannot be remembered never happens at all.
     */
    private String recordLaunch() {
        try {
            store.recordStart();
            return null;
        } catch (IOException | RuntimeException e) {
            return failure("Could not save the account to start", e);
        }
    }

    /**
     * Bridge methods run on a WebView thread, not the UI thread, so activity work is posted to the
     * main thread.
     */
    private void postLaunch(final boolean freshTask) {
        activity.runOnMain(new Runnable() {
            @Override public void run() {
                activity.launchGame(freshTask);
            }
        });
    }

    private String openBrowser(String rawUrl, final boolean expectingCallback) {
        // A null URL, or one without a scheme, is refused by the check below.
        final Uri uri = rawUrl == null ? null : Uri.parse(rawUrl);
        String scheme = uri == null ? null : uri.getScheme();
        if (!isWeb(scheme)) {
            return BridgeJson.error("Only http(s) links can be opened", "failed");
        }

        // CATEGORY_BROWSABLE limits the targets to activities that accept links from a web page.
        final Intent intent =
                new Intent(Intent.ACTION_VIEW, uri)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checked here so the page gets an "unsupported" error rather than a failure later on the
        // main thread.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return BridgeJson.error("No browser is available", "unsupported");
        }

        // Marked before the tab opens, so the resume it causes already sees a pending sign-in.
        if (expectingCallback) {
            pageEvents.markAuthStarted();
        }
        activity.runOnMain(new Runnable() {
            @Override public void run() {
                activity.openBrowser(intent, expectingCallback);
            }
        });
        return null;
    }

    /**
     * Case-insensitive, so "HTTPS" passes as well.
     */
    private static boolean isWeb(String scheme) {
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    private boolean originAllowed() {
        String url = activity.currentUrl();
        // The caller is judged by the page URL the activity reports, checked against the
        // configured launcher URL.
        boolean allowed = MainFrameUrl.allowsBridge(url, LauncherConfig.LAUNCHER_URL);
        if (!allowed) {
            // The query is dropped before the URL is logged.
            Log.w(TAG, "Bridge call refused from " + LauncherActivity.withoutQuery(url));
        }
        return allowed;
    }

    /**
     * The cause goes only to the log; the page receives just the message.
     */
    private static String failure(String message, Exception cause) {
        Log.w(TAG, message, cause);
        return BridgeJson.error(message, "failed");
    }
}
