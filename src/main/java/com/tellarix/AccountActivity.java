/*
 * Shows the game server's start page in a fullscreen WebView, with AccountClient handling
 * navigation. While the activity lives, an UpdateReceiver is registered for download completions,
 * and each resume also calls UpdateInstaller.resume. This lets a finished download, or a return
 * from the permission screen, carry on to the install. authorize gives native connections to the
 * game server the same version header and WebView cookies as the page.
 */
package com.tellarix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.net.HttpURLConnection;

public class AccountActivity extends Activity {
    private UpdateReceiver updateReceiver;

    public static void authorize(HttpURLConnection connection) {
        String url = connection.getURL().toString();
        // Other hosts receive neither the header nor the cookies.
        if (!url.startsWith("https://game-server.example/")) return;
        connection.setRequestProperty("X-BTCT-Version", "1034");
        // Cookies come from the WebView cookie store for that URL.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
    }

    private void fullscreen() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Sticky immersive mode lets the bars reappear only briefly on a swipe. The flags are
        // reapplied on each focus gain.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullscreen();
        WebView webView = new WebView(this);
        webView.setWebViewClient(new AccountClient(this));
        webView.getSettings().setUserAgentString("BackToCarTown/1034 Android");
        updateReceiver = new UpdateReceiver(this);
        // Registered here and unregistered in onDestroy.
        UpdateInstaller.register(this, updateReceiver);
        setContentView(webView);
        webView.loadUrl("https://game-server.example/");
    }

    @Override
    protected void onDestroy() {
        // The null check covers an onCreate that did not reach registration.
        if (updateReceiver != null) unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateInstaller.resume(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) fullscreen();
    }
}
