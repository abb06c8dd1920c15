/*
 * Routes update download links to UpdateInstaller instead of letting the WebView load them. Once
 * the play page finishes loading, it saves cookies, starts the game activity and closes the
 * account screen.
 */
package com.tellarix;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velsavio.cartownstreets.CarTownStreetsActivity;

public class AccountClient extends WebViewClient {
    private Activity activity;
    private boolean launched;

    public AccountClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads share the string-based rules.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("https://game-server.example/updates/")) {
            UpdateInstaller.begin(activity, url);
            // Returning true keeps the WebView from navigating to the link.
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Only an exact URL match triggers the handoff. The launched flag stops a second load from
        // starting the game twice.
        if (!"https://game-server.example/play".equals(url) || launched) return;
        launched = true;
        // Cookies are written to storage before this activity is left.
        CookieManager.getInstance().flush();
        activity.startActivity(new Intent(activity, CarTownStreetsActivity.class));
        activity.finish();
    }
}
