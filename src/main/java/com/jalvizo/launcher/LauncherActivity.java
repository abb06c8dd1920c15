package com.jalvizo.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The launcher. It shows the launcher web page in a WebView, talking to it
 * through one bridge (see {@link LauncherBridge}).
 *
 * <p>Two modes share this one page:</p>
 * <ul>
 *   <li><b>Cold start</b> - a native background (a dark fill with the splash
 *       art over it) so something shows before the page paints over it.</li>
 *   <li><b>Overlay</b> - opened over the running game, for example by an auth
 *       callback. No native background is drawn, so the game shows through
 *       while the page loads. Queued auth events reach the page through
 *       {@code CarTownLauncherEvents.onAuthCallback(...)}.</li>
 * </ul>
 *
 * <p>If the page cannot load, a minimal native fallback offers the essential
 * actions instead of a blank screen.</p>
 */
public final class LauncherActivity extends Activity {

    static final String TAG = "CarTownLauncher";

    /** Native pre-paint background. */
    static final int BACKGROUND_COLOR = 0xFF0B1626;

    private static final String GAME_ACTIVITY =
            "com.velsavio.cartownstreets.CarTownStreetsActivity";

    private static final String AUTH_CLIENT_ID = "com.googleusercontent.apps.YOUR_CLIENT_ID";

    private static final String RESUME_CALL =
            "if(typeof e.onResume==='function'){e.onResume();}";

    private static final String STATE_AUTH_PENDING = "launcher.authPending";
    private static final String STATE_GAME_BEHIND = "launcher.gameBehind";
    private static final String STATE_MODE = "launcher.mode";

    /** How long to wait for a pinned orientation before killing the game. */
    private static final long PIN_WAIT_MS = 1_000;

    private static final long EVENT_RETRY_MS = 500;

    /**
     * Whether the process-wide WebView settings were applied. The data
     * directory can only be set once per process, and {@code recreate()}
     * keeps the process, so this is static.
     */
    private static boolean webViewProcessConfigured;

    /** Immersive fullscreen with stable layout. */
    private static final int IMMERSIVE_FLAGS =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PageEvents pageEvents = new PageEvents();
    private final LoadWatchdog watchdog = new LoadWatchdog();
    private final Runnable watchdogCheck = new Runnable() {
        @Override
        public void run() {
            checkWatchdog();
        }
    };
    /** The page's top-level document URL. */
    private final MainFrameUrl mainFrameUrl = new MainFrameUrl();

    private FrameLayout root;
    private WebView webView;
    private FallbackView fallback;
    private LauncherStore store;
    /**
     * volatile because the bridge reads it through isOverlay() from WebView worker threads, while
     * the main thread writes it.
     */
    private volatile boolean overlay;
    private boolean intentJustDecided;
    private int keyboardMargin;
    /** Whether the game is known to sit directly behind this overlay. */
    private boolean gameDirectlyBehind;
    /**
     * When this overlay was last re-stacked over the game task, or {@code -1}
     * when it has not been re-stacked since. Moving the tasks re-fires
     * onResume on this activity, so {@link #checkGameBehindOverlay()} uses
     * this to tell that resume apart from a genuine return. Main thread only.
     */
    private long lastRestackAt = -1;
    /**
     * Single-flight guard for returning to the start screen, so that the game
     * is not stopped twice or brought forward while it is being stopped.
     */
    private final AtomicBoolean returningToStart = new AtomicBoolean();

    /** Put the game task back behind this overlay. */
    private final Runnable restackOverGame = new Runnable() {
        @Override
        public void run() {
            restackOverGame();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Written first, before the store or the mode is set up, so the game gets this run's flags
        // even if it is brought forward straight away.
        writeSessionFlags();
        store = new LauncherStore(this);
        LaunchMode preliminary = savedInstanceState == null ? null
                : LaunchMode.fromSaved(
                        savedInstanceState.getString(STATE_MODE));
        String incomingUrl = getIntent() == null ? null : getIntent().getDataString();
        LaunchMode detected = preliminary != null ? preliminary
                : LaunchMode.detect(incomingUrl, isGameAlive(),
                        AUTH_CLIENT_ID);
        // True only when the mode was detected from this intent rather than restored from saved
        // state. onResume consumes it so the resume that follows the decision does not check the
        // game again.
        intentJustDecided = preliminary == null;
        if (detected == LaunchMode.RESUME_GAME) {
            Log.i(TAG, "Game already running; bringing it forward");
            launchGame(false);
            // launchGame finishes only when it actually moved or started the game. Otherwise this
            // run carries on as a cold scene.
            if (isFinishing()) {
                return;
            }
            detected = LaunchMode.COLD;
        }
        overlay = detected == LaunchMode.OVERLAY;
        if (overlay) {
            // After a recreate the saved value wins. On a fresh open, only a launcher link implies
            // the game sits right behind.
            gameDirectlyBehind = savedInstanceState != null
                    ? savedInstanceState.getBoolean(STATE_GAME_BEHIND)
                    : LauncherUrls.isLauncherLink(incomingUrl);
        }

        applyOrientation();
        // Restore a pending auth across a recreate.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_AUTH_PENDING)) {
            pageEvents.markAuthStarted();
        }
        // Runs on every create, including recreates, before any decision to launch or return to
        // the game.
        recordRunningGame();

        // The previous run's bridge log is uploaded only on a fresh cold start, never for the
        // overlay or after a recreate.
        if (!overlay && savedInstanceState == null) {
            uploadPreviousBridgeLog();
        }

        FullscreenWindow.extendIntoCutout(getWindow(), true);

        root = new FrameLayout(this);
        // The overlay draws no native background at all: the window stays
        // transparent so the running game shows through while the page loads.
        if (!overlay) {
            // Added first, so the WebView added after it draws on top.
            root.addView(createColdBackground(), fill());
        }
        webView = createWebView();
        if (webView != null) {
            root.addView(webView, fill());
        }
        setContentView(root);
        trackKeyboard();
        hideSystemBars();

        Log.i(TAG, "Launcher opened (" + detected.value + ")");
        // The intent URL is handled only on a fresh create. After a recreate, a pending auth comes
        // back from saved state instead, so a callback is not forwarded twice.
        if (savedInstanceState == null) {
            handleIntentUrl(getIntent());
        }
        if (webView == null) {
            showFallback();
        } else {
            loadLauncher(false);
        }
    }

    /**
     * Hand the game this run's session flags. The values are build-time
     * ({@link SessionFlags#SESSION_FLAGS}).
     */
    private void writeSessionFlags() {
        // A failed write must never keep the launcher from opening: the game
        // falls back to its built-in defaults.
        try {
            if (!SessionFlags.write(getFilesDir(), SessionFlags.SESSION_FLAGS)) {
                Log.w(TAG, "session flags not written; the game uses its defaults");
            }
        } catch (Throwable t) {
            Log.w(TAG, "session flags skipped: " + t);
        }
    }

    /**
     * Upload the bridge log the previous run left behind. Called only on a
     * fresh cold start; a failure is logged and never keeps the launcher from
     * opening.
     */
    private void uploadPreviousBridgeLog() {
        try {
            DiagnosticsUpload.uploadPrevious(getFilesDir(), store.hardwareId(),
                    store.readOverride());
        } catch (Exception e) {
            Log.w(TAG, "diagnostics upload skipped: " + e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replace the stored intent, so that loadLauncher's getIntent() sees this URL, for example
        // a Messages launch.
        setIntent(intent);
        intentJustDecided = true;
        String incomingUrl = intent == null ? null : intent.getDataString();
        switch (LaunchMode.onNewIntent(overlay, incomingUrl, isGameAlive(),
                AUTH_CLIENT_ID)) {
            case RESUME_GAME:
                Log.i(TAG, "Game already running; bringing it forward and closing the cold scene");
                launchGame(false);
                if (isFinishing()) {
                    return;
                }
                break;
            case BECOME_OVERLAY:
                // The game is running: the cold scene becomes the overlay
                // over it.
                Log.i(TAG, "Game running; the cold scene becomes the overlay");
                // Both fields are set before recreate(). onSaveInstanceState writes them, so the
                // recreated activity starts as the overlay with the game behind it.
                overlay = true;
                gameDirectlyBehind = true;
                recreate();
                return;
            default:
                // A launcher link arriving at the overlay: the game is behind it.
                if (overlay && LauncherUrls.isLauncherLink(incomingUrl)) {
                    gameDirectlyBehind = true;
                }
                break;
        }
        recordRunningGame();
        handleIntentUrl(intent);
        // A Messages tap while the overlay is already open: load the page for it.
        if (overlay && AppMessages.isMessageLaunch(incomingUrl) && webView != null) {
            loadLauncher(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars();
        // Read and cleared in one step, so the flag applies to this resume only.
        boolean decidedDuringThisIntent = intentJustDecided;
        intentJustDecided = false;
        // The game check runs only when LaunchMode allows it. That takes into account whether this
        // is the overlay, whether the activity is finishing, whether the mode was just decided,
        // and whether an auth is pending.
        if (LaunchMode.coldResumeChecksGame(overlay, isFinishing(),
                decidedDuringThisIntent, pageEvents.isAuthPending())
                && isGameAlive()) {
            // The game is running: bring it forward instead of leaving the
            // user on the start screen.
            Log.i(TAG, "Cold scene resumed while the game runs; bringing it forward");
            launchGame(false);
            if (isFinishing()) {
                return;
            }
        }
        if (overlay) {
            checkGameBehindOverlay();
        }
        // Some paths return without a callback (an auth provider's back
        // button): tell the page so it does not keep waiting.
        String resumeCallback = pageEvents.onResumedWithoutCallback();
        if (resumeCallback != null) {
            Log.i(TAG, "Auth browser closed without a callback");
            deliverOrQueue(resumeCallback);
        }
        if (pageEvents.isPageReady()) {
            // mayRetry is true: a page that is ready but has not yet installed
            // CarTownLauncherEvents gets one retry.
            runEventScript(RESUME_CALL, true);
        }
    }

    @Override
    protected void onPause() {
        // Nothing must put this task back over the game while the user is
        // away from it.
        mainHandler.removeCallbacks(restackOverGame);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_MODE,
                (overlay ? LaunchMode.OVERLAY : LaunchMode.COLD).value);
        outState.putBoolean(STATE_AUTH_PENDING, pageEvents.isAuthPending());
        outState.putBoolean(STATE_GAME_BEHIND, gameDirectlyBehind);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once nothing of this activity is visible, the game is no longer
        // necessarily right behind it (another task may have gone forward).
        // A configuration change keeps the value for the recreated activity.
        if (!isChangingConfigurations()) {
            gameDirectlyBehind = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // A dialog or another window taking focus can bring the system
            // bars back.
            hideSystemBars();
        }
    }

    @Override
    public void onBackPressed() {
        if (returningToStart.get()) {
            // The game is being stopped for the start screen; ignore Back.
            return;
        }
        if (overlay) {
            returnToGame();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops every pending callback: the watchdog check, a queued restack and any delayed event
        // retry. Any of these would otherwise touch a destroyed WebView.
        mainHandler.removeCallbacksAndMessages(null);
        destroyWebView();
        super.onDestroy();
    }

    // ==== URL authorization, for the bridge ==================================

    /** The current top-level document URL, for the bridge to check. */
    String currentUrl() {
        return mainFrameUrl.get();
    }

    /** Whether this launcher was opened over a live game. */
    boolean isOverlay() {
        return overlay;
    }

    /** Hop to the main thread; the bridge is called from WebView worker threads. */
    void runOnMain(final Runnable action) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A posted action can run after onDestroy, so it is dropped once the activity is
                // destroyed.
                if (!isDestroyed()) {
                    action.run();
                }
            }
        });
    }

    /**
     * Start the game and close the launcher - unless the game is already
     * running, in which case it is brought forward instead of starting a
     * duplicate.
     */
    void launchGame(boolean startFresh) {
        if (isFinishing() || returningToStart.get()) {
            // The game is being stopped for the start screen.
            return;
        }
        boolean hasAccount = hasAccount();
        switch (LaunchMode.launch(startFresh, isGameAlive(),
                overlay && gameDirectlyBehind, hasAccount)) {
            case FINISH:
                finish();
                return;
            case MOVE_GAME_TASK:
                if (moveLiveGameTaskToFront()) {
                    finish();
                } else if (!hasAccount) {
                    Log.w(TAG, "Could not bring the game task forward and no account is stored; staying");
                } else {
                    // The game's task cannot be found or moved: open the
                    // game normally.
                    startGameActivity(false);
                }
                return;
            case START_GAME:
                startGameActivity(startFresh);
                return;
            default:
                Log.w(TAG, "No account is stored; not starting the game");
        }
    }

    private void startGameActivity(boolean clearTask) {
        Intent intent = new Intent()
                .setClassName(getPackageName(), GAME_ACTIVITY)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | (clearTask ? Intent.FLAG_ACTIVITY_CLEAR_TASK : 0));
        // Write again immediately before starting; the launch is never
        // blocked by a failed write.
        writeSessionFlags();
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException
                 | SecurityException e) {
            Log.e(TAG, "Could not start the game", e);
            // Stay open when the game cannot be started.
            return;
        }
        finish();
    }

    /**
     * Return to the running game, start it, or just close the launcher, as
     * {@link LaunchMode#returnToGame} decides.
     */
    void returnToGame() {
        if (isFinishing() || returningToStart.get()) {
            return;
        }
        switch (LaunchMode.returnToGame(isGameAlive(),
                overlay && gameDirectlyBehind, hasAccount())) {
            case NO_ACCOUNT:
                Log.i(TAG, "The game is not running and no account is stored; closing without starting it");
                break;
            case START_GAME:
                Log.i(TAG, "The game is not running; starting it");
                recordGameStart();
                startGameActivity(false);
                return;
            case MOVE_GAME_TASK:
                if (!moveLiveGameTaskToFront()) {
                    Log.i(TAG, "Could not bring the game task forward; closing the launcher");
                }
                break;
            default:
                break;
        }
        finish();
    }

    /**
     * Stop any running game and remove its tasks, so the start screen can
     * start it afresh. Landscape is pinned on the main thread first, waiting
     * at most {@link #PIN_WAIT_MS}. The kill is checked a second time, since
     * a game process may be running again after the first.
     *
     * <p>Must be called on a worker thread: it waits for the main thread to
     * pin orientation before killing.</p>
     *
     * @return {@code false} when a teardown was already in flight
     */
    boolean stopGameForStart() {
        // Single-flight: only the first caller gets past this point. On success the flag stays
        // set. From then on Back, launchGame, returnToGame and the restack all do nothing, because
        // the game is being torn down for the start screen.
        if (!returningToStart.compareAndSet(false, true)) {
            return false;
        }
        try {
            CountDownLatch pinned = new CountDownLatch(1);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        pinLandscapeForStart();
                    } finally {
                        pinned.countDown();
                    }
                }
            });
            try {
                // Waits at most PIN_WAIT_MS (1000 ms) for the main thread. The kill goes ahead
                // whether or not the pin finished.
                if (!pinned.await(PIN_WAIT_MS, TimeUnit.MILLISECONDS)) {
                    Log.w(TAG, "Orientation not pinned in time; stopping the game anyway");
                }
            } catch (InterruptedException e) {
                // Re-assert the interrupt so the caller can still see it. The teardown itself
                // continues.
                Thread.currentThread().interrupt();
            }
            boolean killed = GameProcess.kill(this);
            // Also retire the game's tasks.
            int removed = AppTasks.removeGameTasks(this, GAME_ACTIVITY);
            // Checked again after the tasks are removed, since a game process may be running again
            // by then. Its tasks are removed a second time and added to the count.
            if (GameProcess.kill(this)) {
                Log.w(TAG, "A game process was running again after the kill; stopped it again");
                removed += AppTasks.removeGameTasks(this, GAME_ACTIVITY);
            }
            Log.i(TAG, (killed ? "Stopped the running game" : "No running game")
                    + "; removed " + removed
                    + " game task(s) for the start screen");
            return true;
        } catch (RuntimeException e) {
            // Clear the guard only when the teardown throws, so a later call can try again. The
            // exception is then passed on unchanged.
            returningToStart.set(false);
            throw e;
        }
    }

    /** Main thread: pin landscape before the game is stopped. */
    private void pinLandscapeForStart() {
        // Matches applyOrientation: the start screen is never pinned on API 26. A request that is
        // already in place is not repeated.
        if (isDestroyed()
                || getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // Already pinned, or not pinned at all on API 26.
            return;
        }
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Orientation request refused", e);
        }
    }

    /** Open a fresh cold launcher in a new task, then close this one. */
    void reopenCold() {
        Intent coldIntent = new Intent(this, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            startActivity(coldIntent);
            Log.i(TAG, "Reopening the launcher on its start screen");
        } catch (ActivityNotFoundException
                 | SecurityException e) {
            Log.e(TAG, "Could not reopen the launcher; closing it", e);
        }
        // The launcher closes whether or not the new cold launcher started. The isFinishing()
        // check avoids a second finish().
        if (!isFinishing()) {
            finish();
        }
    }

    /** @return {@code true} if the game task was brought to the front. */
    private boolean moveLiveGameTaskToFront() {
        ActivityManager.AppTask gameTask = AppTasks.findLiveGameTask(this, GAME_ACTIVITY);
        return AppTasks.moveToFront(gameTask);
    }

    /**
     * On resume of the overlay, put the game task back behind it when needed.
     * A resume caused by this overlay's own restack only confirms that the
     * game is behind it.
     */
    private void checkGameBehindOverlay() {
        if (returningToStart.get()) {
            // A teardown is in flight; restacking races it.
            return;
        }
        // With no restack on record, Long.MAX_VALUE stands in for the elapsed time, so it can
        // never count as a recent own restack.
        long sinceRestack = lastRestackAt < 0
                ? Long.MAX_VALUE : SystemClock.uptimeMillis() - lastRestackAt;
        if (LaunchMode.isOwnRestackResume(sinceRestack)) {
            lastRestackAt = -1;
            gameDirectlyBehind = true;
            return;
        }
        if (LaunchMode.shouldRestackOnResume(overlay, gameDirectlyBehind, sinceRestack)) {
            // Replace any restack that is still pending.
            mainHandler.removeCallbacks(restackOverGame);
            mainHandler.post(restackOverGame);
        }
    }

    private void restackOverGame() {
        if (returningToStart.get()) {
            return;
        }
        boolean alive = isGameAlive();
        if (!LaunchMode.shouldRestackNow(overlay, isFinishing(),
                gameDirectlyBehind, alive)) {
            // Logged only when the game is gone. The other reasons for skipping, such as finishing
            // or the game already behind, stay silent.
            if (!alive) {
                Log.i(TAG, "The game is not running; nothing to put behind the overlay");
            }
            return;
        }
        ActivityManager.AppTask gameTask = AppTasks.findLiveGameTask(this, GAME_ACTIVITY);
        ActivityManager.AppTask ownTask = AppTasks.findOwnTask(this);
        if (gameTask != null && ownTask != null) {
            // Stamped before the tasks move, because moving them re-fires onResume on this
            // activity. checkGameBehindOverlay reads this stamp to recognise that resume as our
            // own.
            lastRestackAt = SystemClock.uptimeMillis();
            // Order matters: the game task goes to the front first and this task second. That
            // leaves the overlay on top with the game directly behind it. If either move fails,
            // the stamp is cleared below.
            if (AppTasks.moveToFront(gameTask) && AppTasks.moveToFront(ownTask)) {
                Log.i(TAG, "Game task put back behind the overlay");
            } else {
                // The restack failed: the next resume is not one of ours.
                lastRestackAt = -1;
            }
        } else {
            Log.i(TAG, "No live game task to put behind the overlay");
        }
    }

    /**
     * Open an external URL in a browser.
     *
     * @param authContext whether this was an auth-page open; on failure the
     *                    pending auth state resolves like a silent return
     */
    void openBrowser(Intent intent, boolean authContext) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException
                 | SecurityException e) {
            Log.w(TAG, "Could not open the browser", e);
            // For an auth open, the pending auth state is resolved the same way as a return from
            // the browser without a callback.
            if (authContext) {
                deliverOrQueue(pageEvents.onResumedWithoutCallback());
            }
        }
    }

    // ==== OAuth handoff ======================================================

    /**
     * The page called {@code pageReady()}: settle the load, hide the fallback
     * and flush any events that were waiting for the page.
     */
    void onPageReadyCalled() {
        watchdog.onPageReady();
        pageEvents.onPageReady();
        // The fallback stays when the watchdog still calls for it at this moment. Queued events
        // are flushed either way.
        if (!watchdog.shouldShowFallback(SystemClock.uptimeMillis())) {
            hideFallback();
        }
        flushEvents();
    }

    private void handleIntentUrl(Intent intent) {
        String url = intent == null ? null : intent.getDataString();
        // Neither a null URL nor a launcher deep link reaches pageEvents.
        if (url == null || LauncherUrls.isLauncherLink(url)) {
            // A launcher deep link is navigation to this page, never an
            // OAuth callback.
            return;
        }
        String event = pageEvents.onIntentUrl(url, AUTH_CLIENT_ID);
        if (event == null) {
            Log.i(TAG, "Link not forwarded: " + withoutQuery(url));
            return;
        }
        // Only the URL without query and fragment is logged.
        Log.i(TAG, "Auth callback: " + withoutQuery(url));
        deliverOrQueue(event);
    }

    private void deliverOrQueue(String event) {
        // Always queued first and then flushed, so a new event keeps its order behind any already
        // waiting. flushEvents sends only what drain() hands out.
        pageEvents.queue(event);
        flushEvents();
    }

    /** Flush queued events into the page, in order. */
    private void flushEvents() {
        // BridgeJson.quote turns the event into a JS string literal, so the event is passed to
        // onAuthCallback as text.
        for (final String event : pageEvents.drain()) {
            runEventScript("e.onAuthCallback(" + BridgeJson.quote(event) + ")", true);
        }
    }

    private void runEventScript(final String call, final boolean mayRetry) {
        if (webView == null) {
            return;
        }
        // The wrapper binds the events object to e, which is what call and RESUME_CALL refer to.
        // It returns 'retry' when window.CarTownLauncherEvents does not exist yet.
        String script = "(function(){var e=window.CarTownLauncherEvents;"
                + "if(!e){return 'retry';}" + call + ";return 'ok';})()";
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                // evaluateJavascript reports the result JSON-encoded, so the string retry arrives
                // with its quotes. Any other result, including null or "ok", ends here.
                if (!"\"retry\"".equals(result)) {
                    return;
                }
                if (!mayRetry) {
                    // Only one retry.
                    Log.w(TAG, "CarTownLauncherEvents missing; event dropped");
                    return;
                }
                // The retry runs once after EVENT_RETRY_MS (500 ms) with mayRetry false, so an
                // event is evaluated at most twice before it is dropped.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runEventScript(call, false);
                    }
                }, EVENT_RETRY_MS);
            }
        });
    }

    // ==== Loading and the failure fallback ===================================

    private void loadLauncher(boolean reload) {
        watchdog.onLoadStarted(SystemClock.uptimeMillis());
        // First deadline: 20 s for the page to load. scheduleWatchdogCheck replaces any earlier
        // check, so only one is ever pending.
        scheduleWatchdogCheck(LoadWatchdog.LOAD_TIMEOUT_MS);
        if (reload) {
            webView.reload();
        } else {
            String url = LauncherConfig.LAUNCHER_URL;
            // A Messages launch opens the overlay on the messages page.
            Intent intent = getIntent();
            if (overlay && intent != null
                    && AppMessages.isMessageLaunch(intent.getDataString())) {
                url = AppMessages.pageUrl(LauncherConfig.LAUNCHER_URL);
            }
            // Recorded before loadUrl, so the bridge has the intended top-level URL before the
            // page starts.
            mainFrameUrl.onLoadRequested(url);
            webView.loadUrl(url);
        }
    }

    /**
     * The launcher page finished loading. The watchdog keeps running with a
     * shorter deadline until the page calls {@code pageReady()}.
     */
    private void onLauncherPageFinished() {
        long now = SystemClock.uptimeMillis();
        watchdog.onPageFinished(now);
        // Second, shorter deadline: 8 s from page finish for the page to call pageReady().
        scheduleWatchdogCheck(LoadWatchdog.TIMEOUT_MS);
        // While the watchdog calls for the fallback, the page is not marked finished and no events
        // are flushed into it.
        if (watchdog.shouldShowFallback(now)) {
            return;
        }
        pageEvents.onPageFinished();
        flushEvents();
    }

    private void scheduleWatchdogCheck(long delayMs) {
        mainHandler.removeCallbacks(watchdogCheck);
        mainHandler.postDelayed(watchdogCheck, delayMs);
    }

    private void onMainFrameError(String reason) {
        Log.w(TAG, "Launcher page failed to load: " + reason);
        watchdog.onMainFrameError();
        showFallback();
    }

    private void checkWatchdog() {
        if (watchdog.shouldShowFallback(SystemClock.uptimeMillis())) {
            Log.w(TAG, "Launcher page did not load or call pageReady in time; showing the fallback");
            showFallback();
        }
    }

    private void showFallback() {
        mainHandler.removeCallbacks(watchdogCheck);
        // Only the cold fallback is rebuilt. The overlay's fallback always returns to the game, so
        // an existing one is reused.
        if (fallback != null && !overlay) {
            // The cold fallback's primary action depends on whether an
            // account is stored, which can change: rebuild it.
            root.removeView(fallback);
            fallback = null;
        }
        if (fallback == null) {
            fallback = new FallbackView(this, overlay, fallbackPrimaryAction(),
                    new Runnable() {
                        @Override
                        public void run() {
                            retry();
                        }
                    });
            root.addView(fallback, fill());
        }
        fallback.setVisibility(View.VISIBLE);
        fallback.bringToFront();
        if (webView != null) {
            // INVISIBLE rather than GONE: the WebView keeps its place in the layout for when
            // hideFallback shows it again.
            webView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The fallback's primary action. Cold with no stored account means no
     * button at all.
     */
    private Runnable fallbackPrimaryAction() {
        if (overlay) {
            return new Runnable() {
                @Override
                public void run() {
                    returnToGame();
                }
            };
        }
        if (!hasAccount()) {
            // null means the cold fallback shows no primary button.
            return null;
        }
        return new Runnable() {
            @Override
            public void run() {
                playFromFallback();
            }
        };
    }

    /** Cold-start fallback PLAY. */
    private void playFromFallback() {
        // recordGameStart runs only when a new game will start. Bringing a live game forward
        // records nothing. The account is checked again because it may have been removed since the
        // fallback was built.
        if (!isGameAlive()) {
            if (!hasAccount()) {
                Log.w(TAG, "No account is stored any more; not starting the game");
                return;
            }
            recordGameStart();
        }
        launchGame(false);
    }

    private boolean hasAccount() {
        try {
            return store.hasAccount();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not read the account device id; treating it as not stored", e);
            return false;
        }
    }

    private void recordGameStart() {
        try {
            store.recordStart();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not record the account the game starts with", e);
        }
    }

    private void hideFallback() {
        if (fallback != null) {
            fallback.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    // ==== Game awareness =====================================================

    /**
     * Record which account the running game uses, as resolved by
     * {@link RunningGame#resolve}.
     */
    private void recordRunningGame() {
        try {
            RunningGame running = RunningGame.resolve(GameProcess.findPid(this),
                    store.readLastStartedPid(), store.readLastStartedWith(),
                    store.readOverride());
            if (running.pidToRecord != null) {
                store.writeLastStarted(running.with, running.pidToRecord);
                Log.i(TAG, "Game pid " + running.pidToRecord + " runs as " + shortId(running.with));
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not record the account the running game uses", e);
        }
    }

    private void retry() {
        hideFallback();
        watchdog.reset();
        mainHandler.removeCallbacks(watchdogCheck);
        if (webView == null) {
            // No WebView exists, either because creating it failed or because the renderer died.
            // recreate() rebuilds the activity to try again.
            recreate();
            return;
        }
        String current = webView.getUrl();
        // Reload an allowed page that is already there; otherwise load anew.
        boolean authorized = current != null && !"about:blank".equals(current)
                && LauncherUrls.isAllowedNavigation(current, LauncherConfig.LAUNCHER_URL);
        loadLauncher(authorized);
    }

    boolean isGameAlive() {
        boolean alive;
        try {
            alive = GameProcess.isRunning(this);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not check the running game; treating it as not running", e);
            return false;
        }
        // The game task is looked up only on API 23 and up, and only when the process is alive.
        boolean taskFound = alive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && AppTasks.findLiveGameTask(this, GAME_ACTIVITY) != null;
        return LaunchMode.gameAlive(Build.VERSION.SDK_INT, alive, taskFound);
    }

    // ==== Fullscreen =========================================================

    /**
     * The overlay takes the orientation of the activity behind it; the start
     * screen is pinned to landscape, except on API 26.
     */
    private void applyOrientation() {
        int orientation = overlay
                ? ActivityInfo.SCREEN_ORIENTATION_BEHIND
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        if (getRequestedOrientation() == orientation) {
            return;
        }
        // The overlay always requests BEHIND. The cold scene skips its landscape request on API
        // 26.
        if (overlay || Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            try {
                setRequestedOrientation(orientation);
            } catch (IllegalStateException e) {
                Log.w(TAG, "Orientation request refused", e);
            }
        }
    }

    /**
     * Shrink the page with the keyboard through a bottom margin on the
     * WebView, instead of resizing the window.
     */
    private void trackKeyboard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    // The IME inset counts only while the keyboard is visible. Otherwise it is 0.
                    int ime = insets.isVisible(WindowInsets.Type.ime())
                            ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
                    setKeyboardMargin(KeyboardInset.fromImeInset(view.getHeight(), ime));
                    return view.onApplyWindowInsets(insets);
                }
            });
        } else {
            root.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        private final Rect visible = new Rect();
                        private final int[] location = new int[2];

                        @Override
                        public void onGlobalLayout() {
                            root.getWindowVisibleDisplayFrame(visible);
                            root.getLocationOnScreen(location);
                            // Passes the root's bottom edge on screen (top plus height), the
                            // bottom of the visible frame and the root's height. For example, a
                            // top of 0 and a height of 1080 give a bottom edge of 1080.
                            setKeyboardMargin(KeyboardInset.fromVisibleFrame(
                                    location[1] + root.getHeight(),
                                    visible.bottom, root.getHeight()));
                        }
                    });
        }
    }

    private void setKeyboardMargin(int bottom) {
        // The global layout listener fires on every layout, and setLayoutParams triggers another
        // layout. Skipping an unchanged margin keeps this from looping.
        if (webView == null || bottom == keyboardMargin) {
            return;
        }
        keyboardMargin = bottom;
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) webView.getLayoutParams();
        params.bottomMargin = bottom;
        webView.setLayoutParams(params);
        Log.i(TAG, bottom > 0
                ? "Keyboard shown; page shrunk by " + bottom + " px"
                : "Keyboard hidden");
    }

    private void hideSystemBars() {
        View decor = getWindow().getDecorView();
        // Only write the flags when they differ.
        if (decor.getSystemUiVisibility() != IMMERSIVE_FLAGS) {
            decor.setSystemUiVisibility(IMMERSIVE_FLAGS);
        }
    }

    // ==== Views and the WebView ==============================================

    /**
     * The cold scene background: the background color, a blurred art layer
     * when available, and the bundled splash art over it.
     */
    private View createColdBackground() {
        FrameLayout background = new FrameLayout(this);
        background.setBackgroundColor(BACKGROUND_COLOR);
        ArtView art = ArtView.blurLayer(this);
        if (art != null) {
            background.addView(art, fill());
        }
        Bitmap frame =
                ArtView.loadAsset(this, ArtView.ART_ASSET);
        if (frame != null) {
            ArtView splash = new ArtView(this, true);
            splash.setImageBitmap(frame);
            background.addView(splash, fill());
        }
        return background;
    }

    /** @return {@code true} to cancel the navigation. */
    private boolean blockNavigation(String url) {
        boolean allowed = LauncherUrls.isAllowedNavigation(url, LauncherConfig.LAUNCHER_URL);
        if (!allowed) {
            Log.w(TAG, "Blocked navigation to " + withoutQuery(url));
        }
        return !allowed;
    }

    private final class LauncherWebViewClient extends WebViewClient {
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both overloads apply the same allow check. true cancels the navigation.
            return blockNavigation(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return blockNavigation(request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Tracks the top-level URL that the bridge checks through currentUrl().
            mainFrameUrl.onNavigated(url);
            pageEvents.onPageStarted();
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Keeps the top-level URL current on history changes.
            mainFrameUrl.onNavigated(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            onLauncherPageFinished();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Legacy callback - used below API 23 only; newer levels deliver
            // WebResourceError, and handling both would count failures twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Below API 23 this legacy callback reports only main-frame failures, so no frame
                // check is needed.
                onMainFrameError("error " + errorCode);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            // Subresource failures are ignored. Only the top-level document triggers the fallback.
            if (request.isForMainFrame()) {
                onMainFrameError("error " + error.getErrorCode());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse response) {
            // Only 4xx and 5xx statuses on the top-level document count as a load failure.
            if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                onMainFrameError("HTTP " + response.getStatusCode());
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Log.e(TAG, "WebView renderer gone; showing the fallback");
            // The dead WebView is removed and released so nothing calls it again. Returning true
            // tells the system the app handled the renderer's loss, so the app process is not
            // killed with it.
            destroyWebView();
            watchdog.onMainFrameError();
            showFallback();
            return true;
        }
    }

    private WebView createWebView() {
        configureWebViewProcess();
        WebView view;
        try {
            view = new WebView(this);
        } catch (RuntimeException e) {
            Log.e(TAG, "WebView unavailable", e);
            return null;
        }
        // Transparent so the cold background, or the game behind the overlay, shows until the page
        // paints.
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        configureSettings(view.getSettings());
        view.setWebViewClient(new LauncherWebViewClient());
        // The page reaches this bridge as window.CarTownLauncher. Events go back through
        // window.CarTownLauncherEvents.
        view.addJavascriptInterface(new LauncherBridge(this, store, pageEvents),
                LauncherBridge.JS_NAME);
        return view;
    }

    /**
     * Give the launcher's WebView its own data directory, once per process,
     * before any WebView is created.
     */
    private static void configureWebViewProcess() {
        if (webViewProcessConfigured) {
            return;
        }
        // Marked before the call, so a failing setDataDirectorySuffix is not tried again within
        // the process.
        webViewProcessConfigured = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Must run before the first WebView in the process. Once one exists, the platform
                // throws IllegalStateException, which is logged below.
                WebView.setDataDirectorySuffix("launcher");
            } catch (IllegalStateException e) {
                Log.w(TAG, "WebView already initialised in this process", e);
            }
        }
    }

    private static void configureSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // An https page never loads mixed content.
        if (LauncherConfig.LAUNCHER_URL.regionMatches(true, 0, "https:", 0, 6)) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Append the launcher's product token to the default user agent.
        settings.setUserAgentString(settings.getUserAgentString() + " CarTownLauncher/"
                + LauncherConfig.APP_VERSION);
    }

    private void destroyWebView() {
        if (webView == null) {
            return;
        }
        root.removeView(webView);
        webView.destroy();
        webView = null;
    }

    private static FrameLayout.LayoutParams fill() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /** The first 8 characters of an id, for logging. */
    static String shortId(String id) {
        if (id == null) {
            return "null";
        }
        // An id longer than 8 characters is cut, e.g. "abcdefghij" becomes "abcdefgh...". An id of
        // 8 characters or fewer is logged whole.
        return id.length() > 8 ? id.substring(0, 8) + "..." : id;
    }

    /**
     * Strip the query and fragment from a URL before logging: both can carry
     * auth data.
     */
    static String withoutQuery(String url) {
        if (url == null) {
            return "null";
        }
        int end = url.length();
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }
}
