/*
 * Stand-in for the game's activity, which is not part of this project. It calls GameWindow's hooks
 * where the game does: onCreate, the intro screen, and the GL pause around its GL view.
 */
package com.velsavio.cartownstreets;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jalvizo.launcher.GameWindow;
import com.velsavio.nativeJNI.CocoJNI;
import com.velsavio.nativeJNI.cocojava;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CarTownStreetsActivity extends Activity {

    private GLSurfaceView glView;

    /** The game's renderer: it counts each frame for GameWindow. */
    public static final class Renderer implements GLSurfaceView.Renderer {
        public boolean hasStarted;

        @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            hasStarted = true;
        }

        @Override public void onSurfaceChanged(GL10 gl, int width, int height) {}

        @Override public void onDrawFrame(GL10 gl) {
            CocoJNI.Mrender();
            GameWindow.frameRendered();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameWindow.onCreate(this);
        RelativeLayout content = new RelativeLayout(this);
        glView = new GLSurfaceView(this);
        glView.setEGLContextClientVersion(2);
        glView.setPreserveEGLContextOnPause(true);
        Renderer renderer = new Renderer();
        cocojava.mRenderer = renderer;
        glView.setRenderer(renderer);
        content.addView(glView);
        setContentView(content);
        GameWindow.attachIntro(content, introScreen());
    }

    private RelativeLayout introScreen() {
        RelativeLayout intro = new RelativeLayout(this);
        ImageView image = new ImageView(this);
        try (InputStream art = getAssets().open("SplashScreen-hd.jpg")) {
            image.setImageBitmap(BitmapFactory.decodeStream(art));
        } catch (IOException e) {
            Log.w("CarTownStreets", "No intro art", e);
        }
        intro.addView(image);
        LinearLayout spinnerPanel = new LinearLayout(this);
        spinnerPanel.addView(new ProgressBar(this));
        intro.addView(spinnerPanel);
        return intro;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!GameWindow.pauseGl(glView)) glView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!GameWindow.resumeGl(glView)) glView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (GameWindow.releaseGlOnStop()) glView.onPause();
    }
}
