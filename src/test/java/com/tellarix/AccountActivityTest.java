/*
 * Checks the account WebView screen and the update installer under Robolectric. The activity loads
 * the game server in a full-screen WebView and starts the game once the play page finishes.
 * authorize adds the version header and the server's cookies only to requests for that server. An
 * apk link under updates/ enqueues one DownloadManager request whose id is kept in preferences.
 * The completion broadcast then either asks for the install-sources permission or opens the
 * installer, and a repeated broadcast for the same download starts nothing more.
 */
package com.tellarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.velsavio.cartownstreets.CarTownStreetsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    /**
     * Pages and update links under this URL are the ones the tests treat as the server's.
     */
    static final String SERVER = "https://game-server.example/";
    /**
     * An apk under updates/; its file name becomes the download's file name in Download/.
     */
    static final String UPDATE = SERVER + "updates/cts-1035.apk";

    /**
     * The WebView is taken as the first child of the content view.
     */
    static WebView webView(AccountActivity activity) {
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static DownloadManager downloads() {
        return RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
    }

    static long downloadId(AccountActivity activity) {
        // The stored download id, or 0 when none has been saved.
        return activity.getSharedPreferences("btct_updates", 0).getLong("downloadID", 0);
    }

    static void downloadEnds(AccountActivity activity, int status) {
        // Sets the stored download's final status, sends the completion broadcast and runs the
        // main looper so the registered receiver handles it before the test reads started
        // activities.
        shadowOf(shadowOf(downloads()).getRequest(downloadId(activity))).setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accountPageLoadsTheServerAndStartsTheGameAtPlay() throws Exception {
        AccountActivity activity = Robolectric.setupActivity(AccountActivity.class);
        WebView web = webView(activity);
        assertTrue(shadowOf(web).getWebViewClient() instanceof AccountClient);
        assertEquals("BackToCarTown/1034 Android", web.getSettings().getUserAgentString());
        assertEquals(SERVER, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        boolean registered = false;
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            registered |= receiver.broadcastReceiver instanceof UpdateReceiver
                    && receiver.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        }
        assertTrue(registered);

        // Finishing the account page starts nothing; the play page starts the game once even when
        // reported twice, and the activity finishes.
        shadowOf(web).getWebViewClient().onPageFinished(web, SERVER + "account");
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(web).getWebViewClient().onPageFinished(web, SERVER + "play");
        shadowOf(web).getWebViewClient().onPageFinished(web, SERVER + "play");
        assertEquals(CarTownStreetsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());

        CookieManager.getInstance().setCookie(SERVER, "sid=abc");
        HttpURLConnection game = (HttpURLConnection) new URL(SERVER + "api/state").openConnection();
        // A server URL gets X-BTCT-Version 1034 and the cookies CookieManager holds for the
        // server; another host gets neither.
        AccountActivity.authorize(game);
        assertEquals("1034", game.getRequestProperty("X-BTCT-Version"));
        assertTrue(game.getRequestProperty("Cookie").contains("sid=abc"));
        HttpURLConnection other = (HttpURLConnection) new URL("https://other.example/").openConnection();
        AccountActivity.authorize(other);
        assertNull(other.getRequestProperty("X-BTCT-Version"));
        assertNull(other.getRequestProperty("Cookie"));
    }

    @Test
    public void updateLinkDownloadsOnceThenAsksForInstallPermissionThenInstalls() {
        AccountActivity activity = Robolectric.setupActivity(AccountActivity.class);
        WebView web = webView(activity);
        // Ordinary server pages stay in the WebView; the update link is taken over and enqueued as
        // a single request.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SERVER + "news"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, UPDATE));
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads()).getRequest(downloadId(activity));
        assertEquals("Mise à jour Back To Car Town", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/cts-1035.apk"));

        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        // While that download runs, a second tap enqueues nothing and shows a toast saying a
        // download is already in progress.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, UPDATE);
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Téléchargement déjà en cours"));

        // Without install permission the finished download opens the unknown-sources settings for
        // this package, and a repeated broadcast starts nothing.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        downloadEnds(activity, DownloadManager.STATUS_SUCCESSFUL);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.ctslab.mobile", settings.getDataString());
        downloadEnds(activity, DownloadManager.STATUS_SUCCESSFUL);
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once permission is granted the next completion opens the apk with ACTION_VIEW, the
        // package-archive type and the download's URI.
        downloadEnds(activity, DownloadManager.STATUS_SUCCESSFUL);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(downloads().getUriForDownloadedFile(downloadId(activity)), install.getData());
        downloadEnds(activity, DownloadManager.STATUS_SUCCESSFUL);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void updateInstallerBranches() {
        AccountActivity activity = Robolectric.setupActivity(AccountActivity.class);
        // A non-apk file and an apk on another host enqueue nothing.
        UpdateInstaller.begin(activity, SERVER + "updates/notes.txt");
        UpdateInstaller.begin(activity, "https://other.example/updates/x.apk");
        assertEquals(0, shadowOf(downloads()).getRequestCount());

        UpdateInstaller.begin(activity, UPDATE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Téléchargement lancé"));
        // A failed download shows a failure toast and starts no installer.
        downloadEnds(activity, DownloadManager.STATUS_FAILED);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Le téléchargement a échoué"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A failed download is fetched again; one that already succeeded goes straight to install.
        UpdateInstaller.begin(activity, UPDATE);
        assertEquals(2, shadowOf(downloads()).getRequestCount());
        shadowOf(shadowOf(downloads()).getRequest(downloadId(activity))).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateInstaller.begin(activity, UPDATE);
        assertEquals(2, shadowOf(downloads()).getRequestCount());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
