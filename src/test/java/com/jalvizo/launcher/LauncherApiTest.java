/*
 * Runs the launcher's network jobs under Robolectric against a LauncherApiStandIn that is built
 * fresh for each test and closed after it, then reads what it recorded. The diagnostics tests
 * write bridge logs into the app's files directory and check whether an upload was sent, with
 * which headers, and which files remain. The app-message tests count pending-message requests per
 * session and check which activity the game starts. That work runs on background threads, so await
 * polls and messageCheck joins the worker thread before any assertion.
 */
package com.jalvizo.launcher;

import static com.jalvizo.launcher.LauncherActivityTest.idle;
import static com.jalvizo.launcher.LauncherActivityTest.launch;
import static com.jalvizo.launcher.LauncherActivityTest.runGame;
import static com.jalvizo.launcher.LauncherActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalvizo.launcherapi.LauncherApiStandIn;
import com.velsavio.cartownstreets.CarTownStreetsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Jobs that reach the launcher API, against its stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LauncherApiTest {

    /**
     * Built in startApi from the launcherApi.keyStore and launcherApi.password system properties;
     * tests read its uploads() and pendingChecks() and set answers with setPending.
     */
    private LauncherApiStandIn api;
    /**
     * The application's files directory, where log() puts bridge.log and bridge-previous.log for
     * the upload job to find.
     */
    private File files;

    @Before
    public void startApi() throws Exception {
        api = new LauncherApiStandIn(System.getProperty("launcherApi.keyStore"),
                System.getProperty("launcherApi.password"));
        files = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void stopApi() {
        api.close();
    }

    /**
     * Checks the condition every 20 ms and fails with "timed out" once 20 s have passed; a
     * condition that is already true returns without sleeping.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Overwrites any existing file of that name, so a test can replace bridge.log between upload
     * runs.
     */
    private File log(String name, byte[] content) throws Exception {
        File file = new File(files, name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void coldStartUploadsThePreviousBridgeLogGzipped() throws Exception {
        // bridge.log holds two lines and bridge-previous.log is empty; the recorded upload carries
        // bridge.log's text, and its account header is the "stream-5" override.
        File bridgeLog = log("bridge.log", "line 1\nline 2\n".getBytes());
        File previous = log("bridge-previous.log", new byte[0]);
        new LauncherStore(RuntimeEnvironment.getApplication()).writeOverride("stream-5");

        LauncherActivity activity = launch(null).get();

        // The upload runs off the main thread, so the test waits for the single upload and for
        // bridge-previous.log to go before checking that bridge.log is gone too.
        await(() -> api.uploads().size() == 1 && !previous.exists());
        LauncherApiStandIn.Upload upload = api.uploads().get(0);
        assertEquals("line 1\nline 2\n", upload.log);
        assertEquals(new LauncherStore(activity).hardwareId(), upload.headers.get("X-JalviZo-Hardware-Id"));
        assertEquals("stream-5", upload.headers.get("X-JalviZo-Account"));
        assertEquals("android", upload.headers.get("X-JalviZo-Platform"));
        assertFalse(bridgeLog.exists());
    }

    @Test
    public void overlayAndRecreateUploadNothing() throws Exception {
        ActivityController<LauncherActivity> cold = launch(null);
        // Written after the cold start has run, so only the recreate or the later launch link
        // could send it; both must leave it in place.
        File bridgeLog = log("bridge.log", "kept".getBytes());
        cold.recreate();
        runGame(true);
        launch("cts://launch");
        // These run at once without await, so they show only that nothing was sent by this point.
        assertTrue(bridgeLog.exists());
        assertTrue(api.uploads().isEmpty());
    }

    @Test
    public void oversizedLogsAreDroppedUnsent() throws Exception {
        File previous = new File(files, "bridge-previous.log");
        try (RandomAccessFile raw = new RandomAccessFile(log("bridge.log", new byte[0]), "rw")) {
            // setLength makes bridge.log 32 MiB plus one byte (33,554,433 bytes) without writing
            // any data.
            raw.setLength(32L * 1024 * 1024 + 1);
        }
        DiagnosticsUpload.uploadPrevious(files, "hw", null);
        await(() -> !previous.exists());
        // Seeded random bytes barely shrink under gzip, so this 9 MiB log stays near 9 MiB once
        // compressed; neither oversized log reaches the LauncherApiStandIn.
        byte[] noise = new byte[9 * 1024 * 1024];
        new Random(1).nextBytes(noise);
        log("bridge.log", noise);
        DiagnosticsUpload.uploadPrevious(files, "hw", null);
        await(() -> !previous.exists());
        assertTrue(api.uploads().isEmpty());

        // apiBase keeps the scheme, host and port and drops the path "/launcher/"; a URL with no
        // path, or with no scheme, comes back unchanged.
        assertEquals("https://h.example:8443", DiagnosticsUpload.apiBase("https://h.example:8443/launcher/"));
        assertEquals("https://h.example", DiagnosticsUpload.apiBase("https://h.example"));
        assertEquals("h.example/x", DiagnosticsUpload.apiBase("h.example/x"));
    }

    // ---- App messages and game links ----

    static Activity game() {
        return Robolectric.buildActivity(CarTownStreetsActivity.class).setup().windowFocusChanged(true).get();
    }

    /** LauncherLink.handle for a message check, waiting for its request to be answered. */
    static void messageCheck(Activity game) throws Exception {
        // handle must accept CHECK_LINK; the request runs on a thread named jalvizo-app-messages,
        // which is joined for up to 20 s so its answer exists before idle() and the caller's
        // assertions.
        assertTrue(LauncherLink.handle(game, AppMessages.CHECK_LINK));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("jalvizo-app-messages")) thread.join(20_000);
        }
        idle();
    }

    @Test
    public void messageCheckAsksOnceAMinuteThenOpensTheMessageOverlay() throws Exception {
        new LauncherStore(RuntimeEnvironment.getApplication()).writeSession("session-1");
        Activity game = game();

        messageCheck(game);
        // Only the first check reaches the LauncherApiStandIn; the second, inside the same minute,
        // sends nothing, so the pending answer is not seen and nothing is started.
        assertEquals(1, api.pendingChecks());
        api.setPending("session-1", true);
        messageCheck(game);
        assertEquals(1, api.pendingChecks());
        assertNull(shadowOf(game).getNextStartedActivity());

        // Moving the main looper on by 60 s lets the next check through; by the end of the fourth
        // check the game has started LauncherActivity with OPEN_LINK.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        messageCheck(game);
        assertEquals(2, api.pendingChecks());
        messageCheck(game);
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(AppMessages.OPEN_LINK, open.getDataString());

        runGame(true);
        // The overlay built from that intent while the game runs loads LAUNCHER_URL with the
        // "#/message" fragment.
        LauncherActivity overlay = Robolectric.buildActivity(LauncherActivity.class, open).setup().get();
        assertTrue(overlay.isOverlay());
        assertEquals(LauncherConfig.LAUNCHER_URL + "#/message", shadowOf(webView(overlay)).getLastLoadedUrl());
    }

    @Test
    public void aNewSessionIsAskedAtOnceAndGetsNoOldAnswer() throws Exception {
        LauncherStore store = new LauncherStore(RuntimeEnvironment.getApplication());
        Activity game = game();
        messageCheck(game);
        // With no session written, no request is made.
        assertEquals(0, api.pendingChecks());

        store.writeSession("session-a");
        api.setPending("session-a", true);
        messageCheck(game);
        store.writeSession("session-b");
        // Switching to session-b sends a check at once, inside the minute, and session-a's pending
        // answer never opens the message page.
        messageCheck(game);
        assertEquals(2, api.pendingChecks());
        messageCheck(game);
        assertNull(shadowOf(game).getNextStartedActivity());

        // pageUrl swaps the fragment for "#/message"; pendingUrl keeps the scheme, host and port
        // and replaces the path.
        assertEquals("https://x.example/launcher/#/message", AppMessages.pageUrl("https://x.example/launcher/#/home"));
        assertEquals("https://x.example:8443/api/launcher/modals/pending",
                AppMessages.pendingUrl("https://x.example:8443/launcher/"));
    }

    @Test
    public void gameLinksOpenTheLauncherOrAreDropped() {
        Activity game = game();
        assertTrue(LauncherLink.handle(game, "cts://launch"));
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(LauncherUrls.LAUNCHER_LINK, open.getDataString());
        assertTrue(LauncherLink.handle(game, "cts://garage/42"));
        assertNull(shadowOf(game).getNextStartedActivity());
        assertFalse(LauncherLink.handle(game, "https://launcher.example/launcher/"));
    }
}
