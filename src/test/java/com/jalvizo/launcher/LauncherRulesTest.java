/*
 * Pins the decision rules the launcher rests on: how LaunchMode picks a mode and a way back to the
 * game, which URLs LauncherUrls and MainFrameUrl accept, how PageEvents and LoadWatchdog gate page
 * messages and time loads, the bootstrap JSON, id and pid choice, art and keyboard geometry, flag
 * writes and what LauncherStore keeps. Most checks call static helpers with literal inputs, so
 * each assertion reads as one row of a truth table. Only the flags and store tests touch files,
 * preferences and settings.
 */
package com.jalvizo.launcher;

import static com.jalvizo.launcher.LaunchMode.GameReturn.FINISH;
import static com.jalvizo.launcher.LaunchMode.GameReturn.MOVE_GAME_TASK;
import static com.jalvizo.launcher.LaunchMode.GameReturn.NO_ACCOUNT;
import static com.jalvizo.launcher.LaunchMode.GameReturn.START_GAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** The rules that the launcher's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LauncherRulesTest {

    /**
     * The redirect scheme passed to the URL rules; its callbacks take the form AUTH +
     * ":/oauth2redirect".
     */
    static final String AUTH = "com.googleusercontent.apps.X";
    /**
     * Launcher directory with its trailing slash; navigation checks measure URLs against it.
     */
    static final String BASE = "https://launcher.example/launcher/";

    @Test
    public void launchModeDecidesTheModeOnCreateAndOnNewIntent() {
        // The second argument moves a launch link from COLD to OVERLAY; with it true, an auth
        // callback also gives OVERLAY and a null URL gives RESUME_GAME.
        assertEquals(LaunchMode.COLD, LaunchMode.detect("cts://launch", false, AUTH));
        assertEquals(LaunchMode.OVERLAY, LaunchMode.detect("cts://launch?message=1", true, AUTH));
        assertEquals(LaunchMode.OVERLAY, LaunchMode.detect(AUTH + ":/oauth2redirect?code=1", true, AUTH));
        assertEquals(LaunchMode.RESUME_GAME, LaunchMode.detect(null, true, AUTH));

        assertEquals(LaunchMode.NewIntent.HANDLE, LaunchMode.onNewIntent(true, null, true, AUTH));
        assertEquals(LaunchMode.NewIntent.HANDLE, LaunchMode.onNewIntent(false, "cts://launch", false, AUTH));
        assertEquals(LaunchMode.NewIntent.BECOME_OVERLAY, LaunchMode.onNewIntent(false, "cts://launch", true, AUTH));
        assertEquals(LaunchMode.NewIntent.HANDLE, LaunchMode.onNewIntent(false, "cts://auth/x", true, AUTH));
        assertEquals(LaunchMode.NewIntent.RESUME_GAME, LaunchMode.onNewIntent(false, "cts://other", true, AUTH));

        // Only "cold" and "overlay" come back from saved state; "resume" yields null.
        assertEquals(LaunchMode.COLD, LaunchMode.fromSaved("cold"));
        assertEquals(LaunchMode.OVERLAY, LaunchMode.fromSaved("overlay"));
        assertNull(LaunchMode.fromSaved("resume"));
    }

    @Test
    public void launchModeDecidesHowToReachTheGame() {
        // With the first flag false, returnToGame starts the game when the third flag holds and
        // gives NO_ACCOUNT otherwise; with it true it finishes when the second flag holds and
        // moves the game task otherwise.
        assertEquals(START_GAME, LaunchMode.returnToGame(false, true, true));
        assertEquals(NO_ACCOUNT, LaunchMode.returnToGame(false, true, false));
        assertEquals(FINISH, LaunchMode.returnToGame(true, true, false));
        assertEquals(MOVE_GAME_TASK, LaunchMode.returnToGame(true, false, false));
        assertEquals(START_GAME, LaunchMode.launch(true, true, true, true));
        assertEquals(NO_ACCOUNT, LaunchMode.launch(true, true, true, false));
        assertEquals(FINISH, LaunchMode.launch(false, true, true, false));

        // An account device id needs the "stream-" prefix and at least one character after it.
        assertFalse(LaunchMode.isAccountDeviceId("stream-"));
        assertFalse(LaunchMode.isAccountDeviceId("device-1"));
        assertTrue(LaunchMode.isAccountDeviceId("stream-1"));

        // The int argument changes the answer: the same flags give true at 22 and false at 35,
        // isLiveGameTask accepts at 28 a case it rejects at 35, and at 22 it rejects even an exact
        // class match.
        assertTrue(LaunchMode.gameAlive(22, true, false));
        assertFalse(LaunchMode.gameAlive(35, true, false));
        assertFalse(LaunchMode.gameAlive(35, false, true));
        String game = "g.Game";
        assertTrue(LaunchMode.isLiveGameTask(35, true, 0, game, game));
        assertFalse(LaunchMode.isLiveGameTask(35, false, 5, game, game));
        assertTrue(LaunchMode.isLiveGameTask(28, false, 5, game, game));
        assertFalse(LaunchMode.isLiveGameTask(35, true, 5, game, "g.Other"));
        assertFalse(LaunchMode.isLiveGameTask(22, true, 5, game, game));
        // A null first value with matching class names is a game task record; differing names are
        // not.
        assertTrue(LaunchMode.isGameTaskRecord(null, game, game));
        assertFalse(LaunchMode.isGameTaskRecord("a", "b", game));
    }

    @Test
    public void overlayRestacksOnlyWhenTheGameIsNotBehindAndNotForItsOwnResume() {
        // Only a value below 2000 counts as the overlay's own restack resume, and -1 does not.
        assertFalse(LaunchMode.isOwnRestackResume(-1));
        assertTrue(LaunchMode.isOwnRestackResume(1999));
        assertFalse(LaunchMode.isOwnRestackResume(2000));
        // shouldRestackOnResume needs the first flag, not the second, and a value outside that
        // window; 10 falls inside it and blocks the restack.
        assertTrue(LaunchMode.shouldRestackOnResume(true, false, Long.MAX_VALUE));
        assertFalse(LaunchMode.shouldRestackOnResume(true, false, 10));
        assertFalse(LaunchMode.shouldRestackOnResume(true, true, Long.MAX_VALUE));
        assertFalse(LaunchMode.shouldRestackOnResume(false, false, Long.MAX_VALUE));
        // shouldRestackNow holds for (true, false, false, true) and fails if the last flag drops
        // or the third is set; coldResumeChecksGame fails once its first or last flag is set.
        assertTrue(LaunchMode.shouldRestackNow(true, false, false, true));
        assertFalse(LaunchMode.shouldRestackNow(true, false, false, false));
        assertFalse(LaunchMode.shouldRestackNow(true, false, true, true));
        assertTrue(LaunchMode.coldResumeChecksGame(false, false, false, false));
        assertFalse(LaunchMode.coldResumeChecksGame(false, false, false, true));
        assertFalse(LaunchMode.coldResumeChecksGame(true, false, false, false));
    }

    @Test
    public void navigationStaysInTheLauncherDirectory() {
        assertTrue(LauncherUrls.isAllowedNavigation("about:blank", BASE));
        // Host case, an explicit port 443, a query and a fragment are all ignored; a base without
        // the trailing slash still admits paths below it.
        assertTrue(LauncherUrls.isAllowedNavigation("https://LAUNCHER.example:443/launcher/a?b#c", BASE));
        assertTrue(LauncherUrls.isAllowedNavigation("https://launcher.example/launcher/x", "https://launcher.example/launcher"));
        // Each entry breaks one rule: a sibling sharing the prefix, a ".." escape, plain http,
        // another port, user info, another host, a javascript URL, the site root.
        for (String url : Arrays.asList("https://launcher.example/launcher-x/",
                "https://launcher.example/launcher/../admin", "http://launcher.example/launcher/",
                "https://launcher.example:8443/launcher/", "https://user@launcher.example/launcher/",
                "https://evil.example/launcher/", "javascript:alert(1)", "https://launcher.example/")) {
            assertFalse(url, LauncherUrls.isAllowedNavigation(url, BASE));
        }
        // A base that is only an origin lets nothing through, not even that base URL.
        assertFalse(LauncherUrls.isAllowedNavigation(BASE, "https://launcher.example"));

        MainFrameUrl frame = new MainFrameUrl();
        frame.onLoadRequested(BASE);
        // A second load request for another host leaves get() at BASE, and a null navigation is
        // ignored, while a reported about:blank replaces it.
        frame.onLoadRequested("https://evil.example/");
        assertEquals(BASE, frame.get());
        frame.onNavigated(null);
        assertEquals(BASE, frame.get());
        frame.onNavigated("about:blank");
        assertEquals("about:blank", frame.get());
        // The bridge stays shut for about:blank and null though about:blank passes
        // isAllowedNavigation; a launcher page with a fragment opens it.
        assertFalse(MainFrameUrl.allowsBridge("about:blank", BASE));
        assertFalse(MainFrameUrl.allowsBridge(null, BASE));
        assertTrue(MainFrameUrl.allowsBridge(BASE + "#/message", BASE));
    }

    @Test
    public void linksAndCallbacksAreRecognised() {
        // Scheme and host match without regard to case, a name followed by extra letters such as
        // authx or oauth2redirectx fails, and an empty AUTH or a missing scheme never matches.
        assertTrue(LauncherUrls.isAuthCallback("CTS://AUTH/done", AUTH));
        assertFalse(LauncherUrls.isAuthCallback("cts://authx", AUTH));
        assertTrue(LauncherUrls.isAuthCallback(AUTH + ":/oauth2redirect?code=1", AUTH));
        assertFalse(LauncherUrls.isAuthCallback(AUTH + ":/oauth2redirectx", AUTH));
        assertFalse(LauncherUrls.isAuthCallback(AUTH + ":/oauth2redirect", ""));
        assertFalse(LauncherUrls.isAuthCallback(":/oauth2redirect", AUTH));
        assertTrue(LauncherUrls.isCancelUrl("cts://auth/cancelled?x=1"));
        assertFalse(LauncherUrls.isCancelUrl("cts://auth/cancelledx"));
        assertTrue(LauncherUrls.isLauncherLink("cts://launch?message=1"));
        assertFalse(LauncherUrls.isLauncherLink("cts://launcher"));
        assertTrue(LauncherUrls.isCartownLink("CTS://shop"));
        assertFalse(LauncherUrls.isCartownLink("https://x/"));
    }

    @Test
    public void pageEventsWaitForThePageAndEndASignInOnce() {
        PageEvents events = new PageEvents();
        // Intent URLs are ignored until markAuthStarted; then the cancelled URL is not returned,
        // the done URL is returned once, and a repeat gets null.
        assertNull(events.onIntentUrl("cts://auth/done", AUTH));
        events.markAuthStarted();
        assertNull(events.onIntentUrl("cts://auth/cancelled", AUTH));
        assertEquals("cts://auth/done", events.onIntentUrl("cts://auth/done", AUTH));
        assertNull(events.onIntentUrl("cts://auth/done", AUTH));
        // Resuming without a callback ends a started sign-in with CANCEL_URL just once and does
        // nothing when none was started.
        assertNull(events.onResumedWithoutCallback());
        events.markAuthStarted();
        assertEquals(LauncherUrls.CANCEL_URL, events.onResumedWithoutCallback());
        assertNull(events.onResumedWithoutCallback());

        // Messages are held until onPageFinished; null is dropped and order kept, drain empties
        // the queue, and onPageStarted holds new messages again until onPageReady.
        events.queue("a");
        events.queue(null);
        events.queue("b");
        assertEquals(Collections.emptyList(), events.drain());
        events.onPageFinished();
        assertEquals(Arrays.asList("a", "b"), events.drain());
        assertEquals(Collections.emptyList(), events.drain());
        events.onPageStarted();
        events.queue("c");
        assertEquals(Collections.emptyList(), events.drain());
        events.onPageReady();
        assertEquals(Arrays.asList("c"), events.drain());
    }

    @Test
    public void watchdogTimesTheLoadAndTheReadyCall() {
        LoadWatchdog watchdog = new LoadWatchdog();
        // The load gets 20 s: started at 1000, the fallback is due at 21,000 but not at 20,999.
        watchdog.onLoadStarted(1000);
        assertFalse(watchdog.shouldShowFallback(20_999));
        assertTrue(watchdog.shouldShowFallback(21_000));
        // The numbers fit an 8 s wait for the ready call counted from the first onPageFinished:
        // 5000 + 8000 = 13,000, so 12,999 is false and 13,000 true, and the second call at 12,000
        // does not move it.
        watchdog.onPageFinished(5000);
        assertFalse(watchdog.shouldShowFallback(12_999));
        watchdog.onPageFinished(12_000);
        assertTrue(watchdog.shouldShowFallback(13_000));
        // onPageReady stops the timing; a main-frame error asks for the fallback at any time, even
        // 0, until reset.
        watchdog.onPageReady();
        assertFalse(watchdog.shouldShowFallback(99_000));
        watchdog.onMainFrameError();
        assertTrue(watchdog.shouldShowFallback(0));
        watchdog.reset();
        assertFalse(watchdog.shouldShowFallback(99_000));
    }

    @Test
    public void bootstrapKeepsItsFieldsInOrderWithNulls() {
        // A blank hardware id is refused; below, a null app version becomes "", a blank account id
        // becomes null, false gives "cold", and gameRunningAs stays null outside overlay mode
        // although a value is passed.
        assertThrows(IllegalArgumentException.class, () -> BootstrapBuilder.build("1", " ", null, false, null));
        assertEquals("{\"platform\":\"android\",\"appVersion\":\"\",\"hardwareDeviceId\":\"hw\","
                        + "\"accountDeviceId\":null,\"launchMode\":\"cold\",\"canRestartGame\":true,"
                        + "\"canSignInWithApple\":false,\"gameRunningAs\":null}",
                BootstrapBuilder.build(null, "hw", " ", false, "stream-1"));
        // In overlay mode both the account id and the running game's id are written, with the
        // fields in the same order.
        assertTrue(BootstrapBuilder.build("1", "hw", "stream-2", true, "stream-1")
                .endsWith("\"accountDeviceId\":\"stream-2\",\"launchMode\":\"overlay\",\"canRestartGame\":true,"
                        + "\"canSignInWithApple\":false,\"gameRunningAs\":\"stream-1\"}"));
        // quote wraps the text in quotes and escapes the quote and the newline as \" and \n.
        assertEquals("\"a\\\"b\\n\"", BridgeJson.quote("a\"b\n"));
    }

    @Test
    public void idsAndTheRunningGameAreChosenInOrder() {
        // choose returns the first argument that is neither null nor blank, or null when there is
        // none.
        assertEquals("l", HardwareId.choose("l", "o", "g"));
        assertEquals("o", HardwareId.choose(" ", "o", "g"));
        assertEquals("g", HardwareId.choose(null, "", "g"));
        assertNull(HardwareId.choose(null, " ", null));

        // When pid 20 differs from the recorded 10 the new id is used and 20 is to be recorded;
        // equal pids keep the old id and record nothing, as does pid -1.
        RunningGame other = RunningGame.resolve(20, 10, "stream-old", "stream-new");
        assertEquals("stream-new", other.with);
        assertEquals(Integer.valueOf(20), other.pidToRecord);
        RunningGame same = RunningGame.resolve(10, 10, "stream-old", "stream-new");
        assertEquals("stream-old", same.with);
        assertNull(same.pidToRecord);
        assertNull(RunningGame.resolve(-1, 10, "stream-old", "stream-new").pidToRecord);
    }

    @Test
    public void placementFitsOrCoversCentred() {
        // fit takes the smaller ratio, min(400/200, 400/100) = 2, giving 400 by 200, centred with
        // dy = (400 - 200) / 2 = 100.
        ArtPlacement fit = ArtPlacement.fit(200, 100, 400, 400);
        assertEquals(2f, fit.scale, 0f);
        assertEquals(0f, fit.dx, 0f);
        assertEquals(100f, fit.dy, 0f);
        // cover takes the larger ratio, 4, giving 800 by 400, so dx = (400 - 800) / 2 = -200; a
        // zero-width source gets scale 1.
        ArtPlacement cover = ArtPlacement.cover(200, 100, 400, 400);
        assertEquals(4f, cover.scale, 0f);
        assertEquals(-200f, cover.dx, 0f);
        assertEquals(0f, cover.dy, 0f);
        assertEquals(1f, ArtPlacement.cover(0, 100, 400, 400).scale, 0f);

        // The inset is capped at three quarters of the height: 900 of 1000 gives 750, 300 passes
        // through, and height 0 gives 0.
        assertEquals(750, KeyboardInset.fromImeInset(1000, 900));
        assertEquals(300, KeyboardInset.fromImeInset(1000, 300));
        assertEquals(0, KeyboardInset.fromImeInset(0, 300));
        // A visible frame of 900 leaves a 100 px gap that counts as no keyboard, 850 gives 150,
        // and 100 leaves 900, capped to 750.
        assertEquals(0, KeyboardInset.fromVisibleFrame(1000, 900, 1000));
        assertEquals(150, KeyboardInset.fromVisibleFrame(1000, 850, 1000));
        assertEquals(750, KeyboardInset.fromVisibleFrame(1000, 100, 1000));
    }

    @Test
    public void sessionFlagsAreWrittenWholeOrNotAtAll() throws Exception {
        File dir = Files.createTempDirectory("flags").toFile();
        // The file must match render exactly and no .tmp file may remain; a missing or null
        // directory makes write return false.
        assertTrue(SessionFlags.write(dir, SessionFlags.SESSION_FLAGS));
        assertEquals(SessionFlags.render(SessionFlags.SESSION_FLAGS),
                new String(Files.readAllBytes(new File(dir, SessionFlags.FILE_NAME).toPath()), "UTF-8"));
        assertFalse(new File(dir, SessionFlags.FILE_NAME + ".tmp").exists());
        assertFalse(SessionFlags.write(new File(dir, "missing"), SessionFlags.SESSION_FLAGS));
        assertFalse(SessionFlags.write(null, SessionFlags.SESSION_FLAGS));
    }

    @Test
    public void storeKeepsTheOverrideTheLastStartAndAStableHardwareId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LauncherStore store = new LauncherStore(context);
        File override = new File(context.getFilesDir(), LauncherStore.OVERRIDE_FILE);
        // Only the first line is read, and it is trimmed.
        Files.write(override.toPath(), "  stream-a \nsecond".getBytes());
        assertEquals("stream-a", store.readOverride());
        // "stream-" alone is not an account; writing trims " stream-b " to "stream-b", and null
        // deletes the file.
        store.writeOverride("stream-");
        assertFalse(store.hasAccount());
        store.writeOverride(" stream-b ");
        assertTrue(store.hasAccount());
        assertEquals("stream-b", new String(Files.readAllBytes(override.toPath())));
        store.writeOverride(null);
        assertFalse(override.exists());
        assertNull(store.readOverride());

        // A blank id reads back as null and pid 0 as -1.
        store.writeLastStarted(" ", 0);
        assertNull(store.readLastStartedWith());
        assertEquals(-1, store.readLastStartedPid());
        store.writeOverride("stream-c");
        store.writeLastStarted("stream-x", 55);
        // recordStart stores the current override, stream-c, in place of stream-x and resets the
        // pid to -1.
        store.recordStart();
        assertEquals("stream-c", store.readLastStartedWith());
        assertEquals(-1, store.readLastStartedPid());
        store.writeSession("  ");
        assertNull(store.readSession());

        // With no ANDROID_ID a generated id is kept and reused by a new store; a game id in the
        // game's prefs then wins over it, and a set ANDROID_ID wins over both.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        String generated = store.hardwareId();
        assertNotNull(generated);
        assertEquals(generated, new LauncherStore(context).hardwareId());
        context.getSharedPreferences(HardwareId.GAME_PREFS, Context.MODE_PRIVATE).edit()
                .putString(HardwareId.GAME_DEVICE_ID_KEY, "game-id").commit();
        assertEquals("game-id", store.hardwareId());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        assertEquals("android-id", store.hardwareId());
    }
}
