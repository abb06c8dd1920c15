/*
 * Polls the game server for a pending in-app message and, on the next call after one is found,
 * opens it by starting LauncherActivity with OPEN_LINK as its data. tick is called repeatedly, and
 * its static fields carry state between calls: a found-message flag, an in-flight flag, the
 * earliest time of the next check, and the session those belong to. The server request runs on a
 * worker thread that posts its result back through runOnUiThread. The shared fields stay
 * consistent only if tick is also called on the UI thread.
 */
package com.jalvizo.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.json.JSONObject;

public final class AppMessages {
    /**
     * isMessageLaunch matches this exact string, and tick sends it as the intent data.
     */
    public static final String OPEN_LINK = "cts://launch?message=1";
    public static final String CHECK_LINK = "cts://message-check";

    /**
     * Measured with uptimeMillis, so time spent in deep sleep does not count towards the gap.
     */
    private static final long INTERVAL_MS = 60_000;
    /**
     * Set only from a worker result. Cleared when the message is opened or when the session
     * changes.
     */
    private static boolean pending;
    private static boolean checking;
    /**
     * Zero means the next eligible tick checks at once.
     */
    private static long nextPoll;
    /**
     * The session token that the other fields describe.
     */
    private static String checkedSession;

    private AppMessages() {}

    public static boolean isMessageLaunch(final String link) {
        return OPEN_LINK.equals(link);
    }

    public static String pageUrl(final String startUrl) {
        return startUrl.split("#", 2)[0] + "#/message";
    }

    public static String pendingUrl(String startUrl) throws Exception {
        final URI base = new URI(startUrl);
        return new URI(base.getScheme(), null, base.getHost(), base.getPort(),
                "/api/launcher/modals/pending", null, null).toString();
    }

    // Opens a message found by an earlier check, or asks the server at most once per interval
    // whether one is pending for the current session.
    public static void tick(final Activity activity) {
        if (activity == null || activity.isFinishing() || !activity.hasWindowFocus()) return;
        final String session = new LauncherStore(activity).readSession();
        if (session == null) return;
        // A new session drops the old result and allows an immediate check.
        if (!session.equals(checkedSession)) {
            pending = false;
            nextPoll = 0;
            checkedSession = session;
        }
        if (pending) {
            // Cleared before the launch, so a failing start is only logged and is not retried
            // unless a later check reports the message again.
            pending = false;
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OPEN_LINK))
                        .setClass(activity, LauncherActivity.class));
            } catch (final RuntimeException error) {
                Log.w(LauncherActivity.TAG, "Could not show app message", error);
            }
            return;
        }
        // One request at a time, and none before the interval has passed.
        if (checking || SystemClock.uptimeMillis() < nextPoll) return;
        checking = true;
        // Set when the request starts, so slow or failed requests still wait the full interval.
        nextPoll = SystemClock.uptimeMillis() + INTERVAL_MS;

        // The network request runs off the UI thread; its result is applied back on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean hasMessage = false;
                HttpURLConnection connection = null;
                try {
                    final URL target = new URL(pendingUrl("https://game-server.example/launcher/"));
                    connection = (HttpURLConnection) target.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    // A redirect is not followed and, like any status other than 200, counts as no
                    // message.
                    connection.setInstanceFollowRedirects(false);
                    // The session token is sent as a bearer token.
                    connection.setRequestProperty("Authorization", "Bearer " + session);
                    connection.setRequestProperty("Accept", "application/json");
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (InputStream input = connection.getInputStream();
                             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            final byte[] buffer = new byte[512];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                // Bodies over 4096 bytes throw, and the check then reports no
                                // message.
                                if (output.size() + read > 4096) throw new IllegalStateException("Oversized message response");
                                output.write(buffer, 0, read);
                            }
                            // A missing "pending" key means no message.
                            hasMessage = new JSONObject(output.toString("UTF-8")).optBoolean("pending", false);
                        }
                    }
                } catch (final Exception ignored) {
                    // A failed check keeps whatever result was already read.
                } finally {
                    if (connection != null) connection.disconnect();
                }
                // Copied to a final local so the inner Runnable can capture it.
                final boolean available = hasMessage;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Always cleared, so the next interval can check even if the session
                        // changed meanwhile.
                        checking = false;
                        // A result for a session that is no longer current is dropped.
                        if (session.equals(checkedSession)) pending = available;
                    }
                });
            }
        }, "jalvizo-app-messages").start();
    }
}
