/*
 * Static hooks that adjust the game's window and start screen and decide how its OpenGL view
 * pauses and resumes. On pause, GlPause decides whether the GL surface may be kept; if so,
 * NativeGl uses reflection to switch the view to on-demand drawing and queue the game's native
 * pause and one render on the GL thread, and on resume it queues the native resume and restores
 * continuous drawing. frameRendered counts frames so GlPause can tell whether the game drew since
 * its last resume. Each hook catches runtime and linkage errors, logs them and returns false, the
 * value its own stock paths also return.
 */
package com.jalvizo.launcher;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class GameWindow {

    private static final String TAG = "CarTownLauncher";

    /**
     * One state machine shared by all hooks; pauseGl, releaseGlOnStop and resumeGl must arrive in
     * lifecycle order for its state to stay right.
     */
    private static final GlPause GL_PAUSE = new GlPause();

    /**
     * volatile makes each increment visible to whichever thread reads the count in pauseGl and
     * resumeGl.
     */
    private static volatile int framesRendered;

    private GameWindow() {}

    public static void onCreate(Activity host) {
        try {
            FullscreenWindow.extendIntoCutout(host.getWindow(), false);
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "Could not extend the game window into the cutout", e);
        }
    }

    public static boolean showIdLabel() { return false; }

    public static void attachIntro(RelativeLayout content, RelativeLayout introScreen) {
        // Null views are ignored, and an intro screen that already has a parent is not added
        // again, since addView would throw for it.
        if (content == null || introScreen == null || introScreen.getParent() != null) return;
        try {
            // Image children are refitted on every layout; any other child is treated as the
            // spinner panel and hidden.
            for (int i = 0; i < introScreen.getChildCount(); i++) {
                View child = introScreen.getChildAt(i);
                if (child instanceof ImageView) {
                    fit((ImageView) child);
                } else {
                    hideSpinner(child);
                }
            }
            addBlur(introScreen);
            content.addView(introScreen);
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "Could not show the game's start screen", e);
        }
    }

    private static void addBlur(RelativeLayout introScreen) {
        try {
            ArtView blurred = ArtView.blurLayer(introScreen.getContext());
            if (blurred == null) return;
            // Index 0 puts the blur layer beneath the intro screen's existing children.
            introScreen.addView(blurred, 0, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "Could not add the blurred bands to the game's start screen", e);
        }
    }

    private static void hideSpinner(View panel) {
        // Animations are cleared on the panel and its direct children only before it is hidden.
        panel.clearAnimation();
        if (panel instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) panel;
            for (int j = 0; j < group.getChildCount(); j++) {
                group.getChildAt(j).clearAnimation();
            }
        }
        panel.setVisibility(View.GONE);
    }

    public static void frameRendered() { framesRendered++; }

    public static boolean pauseGl(View glView) {
        try {
            boolean eligible = glView != null && NativeGl.canKeepSurface(glView);
            // The frame count at pause lets GlPause check that enough frames were drawn since the
            // last resume.
            GlPause.Action action = GL_PAUSE.onPause(eligible, framesRendered);
            switch (action) {
                case KEEP_SURFACE_PAUSE:
                    // True tells the caller the game was already paused on its GL thread with the
                    // surface kept.
                    if (NativeGl.pauseKeepingSurface(glView)) {
                        Log.i(TAG, "Game paused; GL surface kept while it is visible");
                        return true;
                    }
                    // Marks the state as a stock pause so the next resume asks for two new frames
                    // before another keep.
                    GL_PAUSE.keepSurfaceFailed();
                    return false;
                case NONE:
                    Log.i(TAG, "Game paused again before its GL resume; GL view left as it is");
                    // Already paused without a resume in between, so true leaves the view
                    // untouched.
                    return true;
                default:
                    if (eligible) {
                        Log.i(TAG, "Game paused before rendering since its resume; stock GL pause");
                    }
                    return false;
            }
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "GL pause hook failed; stock pause", e);
            // Downgrades the state and restores continuous drawing in case the render mode was
            // already switched before the failure.
            GL_PAUSE.keepSurfaceFailed();
            NativeGl.drawContinuously(glView);
            return false;
        }
    }

    public static boolean resumeGl(View glView) {
        try {
            // onResume always returns the state to running; only a kept-surface pause leads to the
            // native resume.
            GlPause.Action action = GL_PAUSE.onResume(framesRendered);
            if (action == GlPause.Action.KEEP_SURFACE_RESUME) {
                if (glView != null && NativeGl.resumeKeptSurface(glView)) {
                    Log.i(TAG, "Game resumed on its kept GL surface");
                    return true;
                }
                // The native resume could not be queued, so drawing restarts and false leaves the
                // stock resume to run.
                NativeGl.drawContinuously(glView);
                return false;
            }
            NativeGl.drawContinuously(glView);
            return false;
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "GL resume hook failed; stock resume", e);
            NativeGl.drawContinuously(glView);
            return false;
        }
    }

    public static boolean releaseGlOnStop() {
        try {
            // True only when a kept surface moves to released; any other state returns false.
            if (GL_PAUSE.onStop() == GlPause.Action.RELEASE_SURFACE) {
                Log.i(TAG, "Game stopped; releasing the kept GL surface");
                return true;
            }
            return false;
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "GL stop hook failed", e);
            return false;
        }
    }

    // Reflective access to the game's GL view and its native pause/resume/render entry points.
    private static final class NativeGl {
        /**
         * Resolution is tried once; after a failure renderMethod stays null and every later call
         * returns false at once.
         */
        private static boolean resolved;
        private static Method pauseMethod;
        private static Method resumeMethod;
        private static Method renderMethod;
        private static Method queueEvent;
        private static Method setRenderMode;
        private static Method preservesContext;
        private static Field renderer;

        static boolean canKeepSurface(View glView) {
            if (!resolve(glView)) return false;
            try {
                // The game renderer is a static field; it must exist, its public hasStarted must
                // be true, and the view must preserve its EGL context on pause before a surface
                // may be kept.
                Object gameRenderer = renderer.get(null);
                if (gameRenderer == null) return false;
                if (!gameRenderer.getClass().getField("hasStarted").getBoolean(gameRenderer)) return false;
                return Boolean.TRUE.equals(preservesContext.invoke(glView));
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "Could not read the game's GL state", e);
                return false;
            }
        }

        static boolean pauseKeepingSurface(View glView) {
            try {
                // Drawing switches to on-demand first, then the native pause and one render are
                // queued to run on the GL thread.
                setRenderMode.invoke(glView, GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                queueEvent.invoke(glView, nativeStep(pauseMethod, "pause"));
                return true;
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.w(TAG, "Could not pause the game keeping its GL surface", e);
                // Undoes the render-mode switch if queueing the pause failed after it.
                drawContinuously(glView);
                return false;
            }
        }

        static boolean resumeKeptSurface(View glView) {
            try {
                queueEvent.invoke(glView, nativeStep(resumeMethod, "resume"));
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.w(TAG, "Could not resume the game on its kept GL surface", e);
                return false;
            }
            // Continuous drawing restarts only after the resume step was queued; if queueing
            // throws, resumeGl restores it instead.
            drawContinuously(glView);
            return true;
        }

        static void drawContinuously(View glView) {
            // A no-op before resolution or after a failed one, since setRenderMode is then null.
            if (glView == null || setRenderMode == null) return;
            try {
                setRenderMode.invoke(glView, GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                Log.w(TAG, "Could not turn the game's continuous drawing back on", e);
            }
        }

        // Runs the native step and then one render, on the GL thread.
        private static Runnable nativeStep(final Method step, final String name) {
            return new Runnable() {
                @Override public void run() {
                    try {
                        // Both methods are static and invoked with a null receiver; errors are
                        // only logged because this runs on the GL thread with no caller to report
                        // to.
                        step.invoke(null);
                        renderMethod.invoke(null);
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                        Log.w(TAG, "Native " + name + " on the GL thread failed", e);
                    }
                }
            };
        }

        private static boolean resolve(View glView) {
            if (resolved) return renderMethod != null;
            resolved = true;
            try {
                ClassLoader loader = GameWindow.class.getClassLoader();
                // Passing false loads the classes without running their static initialisers.
                Class<?> cocoJni = Class.forName("com.velsavio.nativeJNI.CocoJNI", false, loader);
                Class<?> cocoJava = Class.forName("com.velsavio.nativeJNI.cocojava", false, loader);
                Class<?> glClass = glView.getClass();
                // All native steps take no arguments; any missing one sends control to the
                // fallback below.
                Method pause = cocoJni.getMethod("Mpause");
                Method resume = cocoJni.getMethod("Mresume");
                Method render = cocoJni.getMethod("Mrender");
                queueEvent = glClass.getMethod("queueEvent", Runnable.class);
                setRenderMode = glClass.getMethod("setRenderMode", int.class);
                preservesContext = glClass.getMethod("getPreserveEGLContextOnPause");
                renderer = cocoJava.getField("mRenderer");
                // The native steps are stored only after every lookup succeeded, so a non-null
                // renderMethod means the whole set is usable.
                pauseMethod = pause;
                resumeMethod = resume;
                renderMethod = render;
                return true;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                Log.w(TAG, "The game's GL classes are not as expected; stock GL pause", e);
                // Clearing these turns drawContinuously into a no-op after a partial resolution.
                queueEvent = null;
                setRenderMode = null;
                return false;
            }
        }
    }

    private static void fit(final ImageView image) {
        // Matrix scaling lets ArtView.place set the image transform itself, redone with the new
        // width and height on every layout change.
        image.setScaleType(ImageView.ScaleType.MATRIX);
        image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArtView.place(image, true, right - left, bottom - top);
            }
        });
    }
}
