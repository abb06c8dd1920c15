package com.jalvizo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void coldStartLoadsTheLauncherPageWithTheBridge() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
        WebView webView = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(1);
        assertEquals(LauncherConfig.LAUNCHER_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface(LauncherBridge.JS_NAME) instanceof LauncherBridge);
        assertEquals("com.ctslab.mobile", activity.getPackageName());
    }
}
