/*
 * Drives LauncherActivity under Robolectric with no real page: tests call the LauncherBridge
 * methods the page's script would call and feed page events into the WebView's client. Shadow
 * ActivityManager processes and app tasks model the game running in another process of the same
 * package, so start, restart, return and overlay paths are judged by what was started, moved to
 * front, killed or removed. Bridge actions mostly queue work on the main looper, so tests idle it
 * before checking. The static helpers are shared, as GameHooksTest imports child.
 */
package com.jalvizo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Compared against the class name of the component in started intents, so the game is
     * identified without loading its class.
     */
    static final String GAME = "com.velsavio.cartownstreets.CarTownStreetsActivity";
    /**
     * The pid runGame gives the game's process; cold start expects it recorded, and restart and
     * return expect ShadowProcess to report it killed.
     */
    static final int GAME_PID = 4242;

    // ---- helpers: the launcher page is played through the WebView's bridge and client ----

    static ActivityController<LauncherActivity> launch(String link) {
        // A null link gives a plain launch; otherwise the intent gets ACTION_VIEW with the link as
        // data, the shape a deep link arrives in. setup runs create through visible.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup();
    }

    static FrameLayout root(LauncherActivity activity) {
        // The launcher's own root frame; tests find the background at index 0 and locate the
        // WebView and fallback by type.
        return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Searches direct children only, not descendants, and returns the first match or null;
     * fallback and several asserts treat null as absent.
     */
    static <T extends View> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
        }
        return null;
    }

    static WebView webView(LauncherActivity activity) {
        return child(root(activity), WebView.class);
    }

    static LauncherBridge bridge(LauncherActivity activity) {
        // Read back from the WebView's registration under JS_NAME, so tests call the very object
        // the page would.
        return (LauncherBridge) shadowOf(webView(activity)).getJavascriptInterface(LauncherBridge.JS_NAME);
    }

    static WebViewClient client(LauncherActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    static void idle() {
        // Runs main-looper tasks that are due now without advancing the clock; delayed ones such
        // as load timeouts need idleMainLooper with a duration.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityManager activityManager() {
        return RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
    }

    /** Another process under the package's name; with a task, the game's activity runs in it. */
    static ActivityManager.AppTask runGame(boolean withTask) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The launcher is listed in the ":launcher" process with the test's own pid and the game
        // in the bare package process under GAME_PID, so the activity can tell the two apart.
        shadowOf(activityManager()).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo(pkg + ":launcher", Process.myPid(), null),
                new ActivityManager.RunningAppProcessInfo(pkg, GAME_PID, null)));
        // Without a task the game process exists but nothing can be brought forward, which the
        // cold start test uses to see the pid recorded.
        if (!withTask) return null;
        ActivityManager.AppTask task = task(new ComponentName(pkg, GAME), 7);
        shadowOf(activityManager()).setAppTasks(new ArrayList<>(Arrays.asList(task)));
        return task;
    }

    static ActivityManager.AppTask task(ComponentName base, int id) {
        // Base activity, base intent, running flag and id are all filled so task lookups by
        // component, by intent or by id find the same task.
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseActivity = base;
        info.baseIntent = new Intent().setComponent(base);
        info.isRunning = true;
        info.taskId = id;
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        return task;
    }

    static Intent nextStarted(LauncherActivity activity) {
        // Pops Robolectric's queue of started intents: each call returns the next one once, or
        // null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String store(LauncherActivity activity) {
        // Null until a game start records the account it started with.
        return new LauncherStore(activity).readLastStartedWith();
    }

    static WebResourceRequest mainFrame(String url) {
        // A dynamic proxy answers only isForMainFrame with true and getUrl with the given URL; any
        // other method returns null, which throws for a primitive return type.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isForMainFrame": return true;
                        case "getUrl": return Uri.parse(url);
                        default: return null;
                    }
                });
    }

    // ---- Cold start ----

    @Test
    public void coldStartShowsTheBackgroundWritesFlagsAndRecordsTheRunningGame() throws Exception {
        // Process only, no task, so the launch stays cold while the game's pid is still found.
        runGame(false);
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The override written before launch is expected as the recorded start value, so a cold
        // start takes its account from this file.
        Files.write(new File(files, LauncherStore.OVERRIDE_FILE).toPath(), "stream-7".getBytes());

        LauncherActivity activity = launch(null).get();

        WebView web = webView(activity);
        assertEquals(LauncherConfig.LAUNCHER_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface(LauncherBridge.JS_NAME) instanceof LauncherBridge);
        assertEquals("com.ctslab.mobile", activity.getPackageName());
        // The background frame holds exactly the blur art then the splash art, both with drawables
        // loaded.
        FrameLayout background = (FrameLayout) root(activity).getChildAt(0);
        assertEquals(2, background.getChildCount());
        ArtView blur = (ArtView) background.getChildAt(0);
        ArtView splash = (ArtView) background.getChildAt(1);
        assertNotNull(blur.getDrawable());
        assertNotNull(splash.getDrawable());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // The flags file must contain these two lines together and in this order.
        String flags = new String(Files.readAllBytes(new File(files, SessionFlags.FILE_NAME).toPath()));
        assertTrue(flags.contains("objc_cache=1\ntouch_broadphase=0\n"));
        LauncherStore store = new LauncherStore(activity);
        assertEquals("stream-7", store.readLastStartedWith());
        assertEquals(GAME_PID, store.readLastStartedPid());
    }

    // ---- Bridge state ----

    @Test
    public void bridgeKeepsTheSessionAndTheAccountAndRefusesOtherPages() throws Exception {
        LauncherActivity activity = launch(null).get();
        LauncherBridge bridge = bridge(activity);

        // Before any account, accountDeviceId is JSON null; with no game running, launchMode is
        // cold and gameRunningAs is null.
        JSONObject boot = new JSONObject(bridge.getBootstrap());
        assertEquals("android", boot.getString("platform"));
        assertEquals(LauncherConfig.APP_VERSION, boot.getString("appVersion"));
        assertFalse(boot.getString("hardwareDeviceId").isEmpty());
        assertTrue(boot.isNull("accountDeviceId"));
        assertEquals("cold", boot.getString("launchMode"));
        assertTrue(boot.isNull("gameRunningAs"));

        // Bridge calls return null on success and a BridgeJson.error string on failure.
        assertNull(bridge.setSession("{\"token\":\"abc\"}"));
        assertEquals("{\"token\":\"abc\"}", bridge.getSession());
        assertNull(bridge.setAccountDeviceId("stream-42"));
        assertEquals("stream-42", new JSONObject(bridge.getBootstrap()).getString("accountDeviceId"));
        assertTrue(new LauncherStore(activity).hasAccount());
        // A blank id still returns null, and afterwards no override file exists.
        assertNull(bridge.setAccountDeviceId("  "));
        assertFalse(new File(activity.getFilesDir(), LauncherStore.OVERRIDE_FILE).exists());

        // After onPageStarted for a page outside the launcher URL, whether another scheme or the
        // same host on another path, all eleven bridge methods return the origin error; the page
        // is the assert message so a failure names it.
        String denied = BridgeJson.error("origin not allowed", "failed");
        for (String page : new String[] {"about:blank", "https://launcher.example/other/"}) {
            client(activity).onPageStarted(webView(activity), page, null);
            List<Callable<String>> calls = Arrays.asList(bridge::getBootstrap, bridge::getSession,
                    () -> bridge.setSession("{}"), () -> bridge.setAccountDeviceId("stream-1"),
                    bridge::startGame, bridge::restartGame, bridge::returnToStart,
                    bridge::closeOverlay, () -> bridge.openAuth("https://a.example/"),
                    () -> bridge.openExternal("https://a.example/"), bridge::pageReady);
            for (Callable<String> call : calls) assertEquals(page, denied, call.call());
        }
        // The denied setSession("{}") left the stored session untouched.
        assertEquals("{\"token\":\"abc\"}", new LauncherStore(activity).readSession());
    }

    // ---- Game start ----

    @Test
    public void startGameNeedsAnAccountThenStartsTheGameInANewTask() throws Exception {
        LauncherActivity activity = launch(null).get();
        LauncherBridge bridge = bridge(activity);

        // With no account the start is refused before anything is queued, so idling starts nothing
        // and stores nothing.
        assertEquals(BridgeJson.error("Sign in before starting the game", "failed"), bridge.startGame());
        idle();
        assertNull(nextStarted(activity));
        assertNull(store(activity));

        bridge.setAccountDeviceId("stream-42");
        // With an account the game starts with exactly FLAG_ACTIVITY_NEW_TASK, the account is
        // recorded and the launcher finishes.
        assertNull(bridge.startGame());
        idle();
        Intent started = nextStarted(activity);
        assertEquals(GAME, started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertEquals("stream-42", store(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startGameBringsALiveGameForward() {
        LauncherActivity activity = launch(null).get();
        ActivityManager.AppTask game = runGame(true);

        // No account is set, yet the call succeeds: a live game task is moved to front instead of
        // checking the account or starting anything.
        assertNull(bridge(activity).startGame());
        idle();

        assertTrue(shadowOf(game).hasMovedToFront());
        assertNull(nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restartGameStopsTheGameAndStartsItInAFreshTask() {
        LauncherActivity activity = launch(null).get();
        bridge(activity).setAccountDeviceId("stream-42");
        runGame(true);

        // Restart kills the game's pid and starts it again with NEW_TASK and CLEAR_TASK, recording
        // the account.
        assertNull(bridge(activity).restartGame());
        idle();

        assertTrue(ShadowProcess.wasKilled(GAME_PID));
        Intent started = nextStarted(activity);
        assertEquals(GAME, started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        assertEquals("stream-42", store(activity));
    }

    @Test
    public void returnToStartStopsTheGameRemovesItsTasksAndReopensTheLauncher() {
        LauncherActivity activity = launch(null).get();
        ActivityManager.AppTask game = runGame(true);

        // The game's pid is killed and its task finished and removed, then a data-free
        // LauncherActivity starts in a cleared task while this one finishes.
        assertNull(bridge(activity).returnToStart());
        idle();

        assertTrue(ShadowProcess.wasKilled(GAME_PID));
        assertTrue(shadowOf(game).isFinishedAndRemoved());
        Intent started = nextStarted(activity);
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        assertNull(started.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        assertTrue(activity.isFinishing());
    }

    // ---- Load failure ----

    static FallbackView fallback(LauncherActivity activity) {
        FallbackView fallback = child(root(activity), FallbackView.class);
        // A fallback that exists but is not visible counts as absent.
        return fallback != null && fallback.getVisibility() == View.VISIBLE ? fallback : null;
    }

    static List<String> buttons(FallbackView fallback) {
        // Button labels of the fallback's first LinearLayout, in layout order.
        ViewGroup row = child(fallback, android.widget.LinearLayout.class);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) labels.add(((Button) row.getChildAt(i)).getText().toString());
        return labels;
    }

    @Test
    public void eachLoadFailureShowsTheFallback() {
        WebResourceError timedOut = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_TIMEOUT; }
            @Override public CharSequence getDescription() { return "timed out"; }
        };
        // Five load failures, each on a fresh launch: timeout with no page finish, page finished
        // but no pageReady, main-frame error, HTTP 503, and render process gone.
        List<Consumer<LauncherActivity>> failures = Arrays.asList(
                a -> ShadowLooper.idleMainLooper(20_000, TimeUnit.MILLISECONDS),
                a -> {
                    // A finished page still shows the fallback if pageReady does not come within
                    // the 8 seconds idled here.
                    client(a).onPageFinished(webView(a), LauncherConfig.LAUNCHER_URL);
                    ShadowLooper.idleMainLooper(8_000, TimeUnit.MILLISECONDS);
                },
                a -> client(a).onReceivedError(webView(a), mainFrame(LauncherConfig.LAUNCHER_URL), timedOut),
                a -> client(a).onReceivedHttpError(webView(a), mainFrame(LauncherConfig.LAUNCHER_URL),
                        new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null)),
                a -> client(a).onRenderProcessGone(webView(a), null));
        for (Consumer<LauncherActivity> failure : failures) {
            LauncherActivity activity = launch(null).get();
            WebView web = webView(activity);
            // After 19 seconds with no page event the fallback must still be hidden, so the load
            // timeout is longer than that.
            ShadowLooper.idleMainLooper(19_000, TimeUnit.MILLISECONDS);
            assertNull(fallback(activity));
            failure.accept(activity);
            assertNotNull(fallback(activity));
            // After render-process loss the WebView may be removed; otherwise it must be hidden.
            assertTrue(webView(activity) == null || web.getVisibility() == View.INVISIBLE);
            // With no account, RETRY is the only choice.
            assertEquals(Arrays.asList("RETRY"), buttons(fallback(activity)));
        }
    }

    @Test
    public void fallbackOffersPlayWithAnAccountRetriesAndHidesOnPageReady() {
        LauncherActivity activity = launch(null).get();
        bridge(activity).setAccountDeviceId("stream-42");
        WebView web = webView(activity);
        client(activity).onReceivedHttpError(web, mainFrame(LauncherConfig.LAUNCHER_URL),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        // With an account, PLAY comes before RETRY.
        assertEquals(Arrays.asList("PLAY", "RETRY"), buttons(fallback(activity)));

        // Retry hides the fallback, reloads the WebView once and shows it again.
        client(activity).onPageStarted(web, LauncherConfig.LAUNCHER_URL, null);
        Button retry = (Button) child(fallback(activity), android.widget.LinearLayout.class).getChildAt(1);
        retry.performClick();
        assertNull(fallback(activity));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.VISIBLE, web.getVisibility());

        // After the retry the page-ready wait starts over: eight seconds without pageReady shows
        // the fallback again, and pageReady hides it.
        client(activity).onPageFinished(web, LauncherConfig.LAUNCHER_URL);
        ShadowLooper.idleMainLooper(8_000, TimeUnit.MILLISECONDS);
        assertNotNull(fallback(activity));
        bridge(activity).pageReady();
        idle();
        assertNull(fallback(activity));
        assertEquals(View.VISIBLE, web.getVisibility());

        // True for another host, so that load is kept out of the WebView; paths under LAUNCHER_URL
        // load in place.
        assertTrue(client(activity).shouldOverrideUrlLoading(web, "https://elsewhere.example/launcher/"));
        assertFalse(client(activity).shouldOverrideUrlLoading(web, LauncherConfig.LAUNCHER_URL + "page"));
    }

    @Test
    public void overlayFallbackGoesBackToTheGame() {
        ActivityManager.AppTask game = runGame(true);
        LauncherActivity activity = launch("cts://launch").get();
        client(activity).onRenderProcessGone(webView(activity), null);
        FallbackView fallback = fallback(activity);
        assertEquals(Arrays.asList("BACK TO GAME", "RETRY"), buttons(fallback));
        // In the overlay the first button returns to the game just by finishing the launcher; the
        // game task is not moved to front.
        child(fallback, android.widget.LinearLayout.class).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(game).hasMovedToFront());
    }

    // ---- Overlay ----

    @Test
    public void launchLinkWithALiveGameOpensTheOverlayAndCloseReturnsToIt() throws Exception {
        ActivityManager.AppTask game = runGame(true);
        // A recorded start with the running game's pid lets the overlay report the account the
        // game runs as, here stream-9.
        new LauncherStore(RuntimeEnvironment.getApplication()).writeLastStarted("stream-9", GAME_PID);
        LauncherActivity activity = launch("cts://launch").get();

        assertTrue(activity.isOverlay());
        // The overlay root holds only the WebView, with no background art, and takes its
        // orientation from the activity behind.
        assertEquals(1, root(activity).getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_BEHIND, activity.getRequestedOrientation());
        JSONObject boot = new JSONObject(bridge(activity).getBootstrap());
        assertEquals("overlay", boot.getString("launchMode"));
        assertEquals("stream-9", boot.getString("gameRunningAs"));

        // Closing just finishes the overlay, uncovering the game without moving its task.
        assertNull(bridge(activity).closeOverlay());
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(game).hasMovedToFront());
    }

    @Test
    public void overlayWithoutTheGameBehindRestacksOnResumeAndBackBringsTheGameForward() {
        ActivityManager.AppTask game = runGame(true);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("cts://auth/done"));
        // Created only, not resumed: back on this auth-callback overlay moves the game task to
        // front and finishes.
        LauncherActivity backed = Robolectric.buildActivity(LauncherActivity.class, intent).create().get();
        backed.onBackPressed();
        assertTrue(shadowOf(game).hasMovedToFront());
        assertTrue(backed.isFinishing());

        // runGame replaces the processes and tasks, giving a fresh game task with no move
        // recorded.
        game = runGame(true);
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class, intent).create();
        LauncherActivity activity = controller.get();
        // The launcher's own task is listed beside the game's under the activity's real task id,
        // so resume can find both.
        ActivityManager.AppTask own = task(new ComponentName(activity, LauncherActivity.class),
                activity.getTaskId());
        shadowOf(activityManager()).setAppTasks(new ArrayList<>(Arrays.asList(game, own)));
        // On resume an overlay without the game behind moves the game task and then its own task
        // to front.
        controller.start().resume().visible();
        idle();
        assertTrue(activity.isOverlay());
        assertTrue(shadowOf(game).hasMovedToFront());
        assertTrue(shadowOf(own).hasMovedToFront());
    }

    @Test
    public void coldLauncherBecomesTheOverlayOnALaunchLink() {
        ActivityController<LauncherActivity> controller = launch(null);
        ActivityManager.AppTask game = runGame(true);
        // A launch link while a game runs makes the cold launcher become the overlay;
        // controller.get() then returns the recreated activity, whose back press only finishes.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cts://launch")));
        idle();
        LauncherActivity recreated = controller.get();
        assertTrue(recreated.isOverlay());
        assertEquals(1, root(recreated).getChildCount());
        recreated.onBackPressed();
        assertTrue(recreated.isFinishing());
        assertFalse(shadowOf(game).hasMovedToFront());
    }

    // ---- Sign-in hand-off ----

    static void installBrowser() {
        // Registers one activity with a VIEW, DEFAULT, BROWSABLE filter for https, so a browser
        // resolves.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void signInOpensTheBrowserAndHandsTheCallbackToThePageWhenReady() {
        ActivityController<LauncherActivity> controller = launch(null);
        LauncherActivity activity = controller.get();
        LauncherBridge bridge = bridge(activity);
        // Without a resolvable browser openAuth reports unsupported; after one is installed, a
        // non-http(s) link fails.
        assertEquals(BridgeJson.error("No browser is available", "unsupported"),
                bridge.openAuth("https://accounts.example/signin"));
        installBrowser();
        assertEquals(BridgeJson.error("Only http(s) links can be opened", "failed"),
                bridge.openAuth("ftp://accounts.example/signin"));

        assertNull(bridge.openAuth("https://accounts.example/signin"));
        idle();
        Intent browser = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://accounts.example/signin", browser.getDataString());

        WebView web = webView(activity);
        // The callback arrives as a new intent while paused; nothing reaches the page until
        // pageReady, and then it is handed to onAuthCallback as a quoted literal.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cts://auth/done?code=1")));
        controller.resume();
        idle();
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        bridge.pageReady();
        idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript()
                .contains("e.onAuthCallback(" + BridgeJson.quote("cts://auth/done?code=1") + ")"));

        // A callback with no sign-in pending is not forwarded; openExternal starts no sign-in.
        assertNull(bridge.openExternal("https://help.example/"));
        idle();
        assertEquals("https://help.example/", nextStarted(activity).getDataString());
        controller.pause();
        // onPageStarted models a reload, so delivery must wait for the page's next pageReady.
        client(activity).onPageStarted(web, LauncherConfig.LAUNCHER_URL, null);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cts://auth/again")));
        resumeBeforePageReady(controller, bridge);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("done?code=1"));

        // Coming back without a callback tells the page once.
        bridge.openAuth("https://accounts.example/signin");
        // The sign-in is opened and the app returns with no callback intent.
        idle();
        controller.pause();
        client(activity).onPageStarted(web, LauncherConfig.LAUNCHER_URL, null);
        resumeBeforePageReady(controller, bridge);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript()
                .contains("e.onAuthCallback(" + BridgeJson.quote(LauncherUrls.CANCEL_URL) + ")"));
        // The cancel was sent once; the next return finds no sign-in pending and the page gets
        // onResume instead.
        controller.pause().resume();
        controller.pause();
        client(activity).onPageStarted(web, LauncherConfig.LAUNCHER_URL, null);
        resumeBeforePageReady(controller, bridge);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("e.onResume()"));
    }

    /**
     * Resume comes before pageReady, and delivery happens only once both have happened and the
     * looper is idled.
     */
    static void resumeBeforePageReady(ActivityController<LauncherActivity> controller, LauncherBridge bridge) {
        controller.resume();
        bridge.pageReady();
        idle();
    }

    // ---- Keyboard ----

    @Test
    public void keyboardShrinksThePageByAMargin() {
        LauncherActivity activity = launch(null).get();
        FrameLayout root = root(activity);
        WebView web = webView(activity);
        // A 1000 by 800 root with a visible 300 pixel IME inset gives the WebView a 300 bottom
        // margin; the same inset marked invisible resets it to 0.
        root.layout(0, 0, 1000, 800);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsets.Type.ime(), true).build());
        assertEquals(300, ((FrameLayout.LayoutParams) web.getLayoutParams()).bottomMargin);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsets.Type.ime(), false).build());
        assertEquals(0, ((FrameLayout.LayoutParams) web.getLayoutParams()).bottomMargin);
    }
}
