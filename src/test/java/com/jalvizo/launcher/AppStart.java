package com.jalvizo.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.tellarix.AccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, printing its log (see README): LauncherActivity, with the
 * optional link -Dlink, or AccountActivity with -Dactivity=account. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Class<? extends Activity> entry = "account".equals(System.getProperty("activity"))
                ? AccountActivity.class : LauncherActivity.class;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), entry);
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        Robolectric.buildActivity(entry, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
