/*
 * State machine deciding on each pause whether the GL surface may be kept or the stock pause must
 * run, and what the following stop and resume mean. A keep needs enough frames rendered since the
 * last resume, and that number depends on how the previous pause ended.
 */
package com.jalvizo.launcher;

public final class GlPause {

    public enum Action { NONE, STOCK_PAUSE, KEEP_SURFACE_PAUSE, RELEASE_SURFACE, KEEP_SURFACE_RESUME, RELEASED_RESUME, STOCK_RESUME }

    private enum State { RUNNING, STOCK_PAUSED, SURFACE_KEPT, SURFACE_RELEASED }

    private State state = State.RUNNING;

    /**
     * Frame count captured at each resume; onPause compares the current count with it.
     */
    private int framesAtResume;

    // Frames that must be rendered after a resume before the surface may be kept on pause.
    private int framesNeeded = 1;

    public Action onPause(boolean keepEligible, int frames) {
        if (state != State.RUNNING) return Action.NONE;
        // Example: after a stock resume at 100 frames framesNeeded is 2, so a pause at 101 is
        // stock and one at 102 keeps the surface.
        if (!keepEligible || frames - framesAtResume < framesNeeded) {
            state = State.STOCK_PAUSED;
            return Action.STOCK_PAUSE;
        }
        state = State.SURFACE_KEPT;
        return Action.KEEP_SURFACE_PAUSE;
    }

    public void keepSurfaceFailed() {
        // Only a kept state is downgraded; other states are left as they are.
        if (state == State.SURFACE_KEPT) state = State.STOCK_PAUSED;
    }

    public Action onStop() {
        if (state != State.SURFACE_KEPT) return Action.NONE;
        state = State.SURFACE_RELEASED;
        return Action.RELEASE_SURFACE;
    }

    public Action onResume(int frames) {
        State before = state;
        state = State.RUNNING;
        framesAtResume = frames;
        switch (before) {
            case SURFACE_KEPT:
                // After a kept-surface resume no new frame is required, so an immediate pause may
                // keep the surface again.
                framesNeeded = 0;
                return Action.KEEP_SURFACE_RESUME;
            case SURFACE_RELEASED:
                framesNeeded = 1;
                return Action.RELEASED_RESUME;
            case STOCK_PAUSED:
                framesNeeded = 2;
                return Action.STOCK_RESUME;
            default:
                framesNeeded = 1;
                return Action.STOCK_RESUME;
        }
    }
}
