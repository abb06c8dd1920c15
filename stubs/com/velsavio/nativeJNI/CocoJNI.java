/*
 * Stand-in for the game's native entry points, which are not part of this project. Each one only
 * logs its call, so that a run shows when GameWindow reaches it on the GL thread.
 */
package com.velsavio.nativeJNI;

import android.util.Log;

public final class CocoJNI {

    static final String TAG = "CocoJNI";

    private CocoJNI() {}

    public static void Mpause() {
        Log.i(TAG, "Mpause on " + Thread.currentThread().getName());
    }

    public static void Mresume() {
        Log.i(TAG, "Mresume on " + Thread.currentThread().getName());
    }

    public static void Mrender() {
        Log.i(TAG, "Mrender on " + Thread.currentThread().getName());
    }
}
