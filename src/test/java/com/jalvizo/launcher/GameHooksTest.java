/*
 * Checks, under Robolectric, the hooks CarTownStreetsActivity runs: the cutout mode of its window,
 * the layout of its intro screen, the policy for keeping the GL surface across pause and stop, and
 * the StoreCompat wrappers. The live GL test steps the activity through ActivityController, drives
 * the renderer the game keeps in cocojava.mRenderer, and reads the GL thread's progress back from
 * ShadowLog. glPauseRules checks the same policy on a bare GlPause with chosen counts.
 */
package com.jalvizo.launcher;

import static com.jalvizo.launcher.LauncherActivityTest.child;
import static com.jalvizo.launcher.LauncherApiTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velsavio.cartownstreets.CarTownStreetsActivity;
import com.velsavio.nativeJNI.cocojava;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/** The hooks that the game's activity calls, through its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameHooksTest {

    /**
     * The cast throws ClassCastException unless the game's content root is a RelativeLayout, so
     * every test using this helper also pins that shape.
     */
    static RelativeLayout content(CarTownStreetsActivity game) {
        return (RelativeLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void gameWindowExtendsIntoTheCutout() {
        CarTownStreetsActivity game = Robolectric.setupActivity(CarTownStreetsActivity.class);
        // Short-edge mode is what FullscreenWindow.extendIntoCutout sets unless always is passed
        // on API 30 or later, so the game window is expected not to use the always mode.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                game.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void introScreenGetsItsArtFittedItsSpinnerHiddenAndTheBlurBehind() {
        CarTownStreetsActivity game = Robolectric.setupActivity(CarTownStreetsActivity.class);
        RelativeLayout intro = child(content(game), RelativeLayout.class);
        assertTrue(intro.getChildAt(0) instanceof ArtView);
        assertTrue(((ArtView) intro.getChildAt(0)).getDrawable() != null);
        ImageView image = (ImageView) intro.getChildAt(1);
        // Matrix scale type means the art placement goes through the image matrix, which the steps
        // below read back after layout.
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        assertEquals(View.GONE, child(intro, LinearLayout.class).getVisibility());

        // The 400 by 400 layout gives the view a box; the expected scale and vertical offset come
        // from ArtPlacement.fit on the drawable's intrinsic size and that same box. Only X scale
        // and Y translation are compared, within 0.001 for float rounding.
        image.layout(0, 0, 400, 400);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        ArtPlacement placement = ArtPlacement.fit(image.getDrawable().getIntrinsicWidth(),
                image.getDrawable().getIntrinsicHeight(), 400, 400);
        assertEquals(placement.scale, values[Matrix.MSCALE_X], 0.001f);
        assertEquals(placement.dy, values[Matrix.MTRANS_Y], 0.001f);

        int children = content(game).getChildCount();
        // Attaching an intro that is already in place must leave the content's child count
        // unchanged and the intro with its three children (art, image, spinner row), so a repeated
        // call adds no views.
        GameWindow.attachIntro(content(game), intro);
        assertEquals(children, content(game).getChildCount());
        assertEquals(3, intro.getChildCount());
    }

    static boolean logged(String tag, String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) return true;
        }
        return false;
    }

    @Test
    public void glPauseKeepsTheSurfaceOnceFramesWereRendered() throws Exception {
        ActivityController<CarTownStreetsActivity> controller =
                Robolectric.buildActivity(CarTownStreetsActivity.class).setup();
        GLSurfaceView gl = child(content(controller.get()), GLSurfaceView.class);
        CarTownStreetsActivity.Renderer renderer = (CarTownStreetsActivity.Renderer) cocojava.mRenderer;
        renderer.onSurfaceCreated(null, null);

        // No frame has been drawn since setup, so this pause takes the stock path and the render
        // mode stays continuous.
        controller.pause();
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, gl.getRenderMode());
        controller.resume();
        // Two frames match the gap glPauseRules shows is needed before a pause keeps the surface:
        // resume at 10, pause at 11 is stock, pause at 12 keeps.
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        ShadowLog.clear();

        controller.pause();
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, gl.getRenderMode());
        // The GL thread logs asynchronously, so the render line is awaited; the pause line is
        // checked only after that, so it must be logged no later.
        await(() -> logged("CocoJNI", "Mrender on GLThread"));
        assertTrue(logged("CocoJNI", "Mpause on GLThread"));
        controller.resume();
        await(() -> logged("CocoJNI", "Mresume on GLThread"));
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, gl.getRenderMode());

        controller.pause().stop();
        assertTrue(logged(LauncherActivity.TAG, "Game stopped; releasing the kept GL surface"));
    }

    @Test
    public void glPauseRules() {
        GlPause gl = new GlPause();
        // A first pause with false is stock; a second pause with no resume between does nothing,
        // and stop with no kept surface does nothing.
        assertEquals(GlPause.Action.STOCK_PAUSE, gl.onPause(false, 5));
        assertEquals(GlPause.Action.NONE, gl.onPause(true, 5));
        assertEquals(GlPause.Action.NONE, gl.onStop());
        assertEquals(GlPause.Action.STOCK_RESUME, gl.onResume(10));
        assertEquals(GlPause.Action.STOCK_PAUSE, gl.onPause(true, 11));
        gl.onResume(10);
        // Kept-surface resume and pause can repeat at the same count 12 without falling back to
        // the stock path.
        assertEquals(GlPause.Action.KEEP_SURFACE_PAUSE, gl.onPause(true, 12));
        assertEquals(GlPause.Action.KEEP_SURFACE_RESUME, gl.onResume(12));
        assertEquals(GlPause.Action.KEEP_SURFACE_PAUSE, gl.onPause(true, 12));
        // Stop while kept releases the surface and the next resume is the released variant; a
        // later pause can keep it again.
        assertEquals(GlPause.Action.RELEASE_SURFACE, gl.onStop());
        assertEquals(GlPause.Action.RELEASED_RESUME, gl.onResume(12));
        assertEquals(GlPause.Action.KEEP_SURFACE_PAUSE, gl.onPause(true, 13));
        // After keepSurfaceFailed, stop does nothing and resume falls back to the stock path.
        gl.keepSurfaceFailed();
        assertEquals(GlPause.Action.NONE, gl.onStop());
        assertEquals(GlPause.Action.STOCK_RESUME, gl.onResume(13));
    }

    @Test
    public void storeCompatDefaultsToImmutableAndExported() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, LauncherActivity.class);
        // Flags of 0 give an immutable PendingIntent; an explicit FLAG_MUTABLE is left as asked.
        PendingIntent immutable = StoreCompat.getActivity(context, 1, intent, 0);
        assertTrue(shadowOf(immutable).isImmutable());
        PendingIntent mutable = StoreCompat.getBroadcast(context, 2, intent, PendingIntent.FLAG_MUTABLE);
        assertFalse(shadowOf(mutable).isImmutable());

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {}
        };
        // Registering without flags ends up as RECEIVER_EXPORTED; get(0) assumes this is the only
        // receiver registered so far.
        StoreCompat.registerReceiver(context, receiver, new IntentFilter("x"));
        ShadowApplication.Wrapper registered = shadowOf(RuntimeEnvironment.getApplication())
                .getRegisteredReceivers().get(0);
        assertSame(receiver, registered.broadcastReceiver);
        assertEquals(Context.RECEIVER_EXPORTED, registered.flags);
    }
}
