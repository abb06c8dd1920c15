/*
 * Stand-in for the game's Java side of its native layer, which is not part of this project: only
 * the renderer holder that GameWindow reads.
 */
package com.velsavio.nativeJNI;

import android.opengl.GLSurfaceView;

public final class cocojava {

    /** The game's renderer, once its GL view has one. */
    public static GLSurfaceView.Renderer mRenderer;

    private cocojava() {}
}
