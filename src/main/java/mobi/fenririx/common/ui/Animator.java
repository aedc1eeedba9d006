package mobi.fenririx.common.ui;

import android.view.Choreographer;

/**
 * A frame-driven animation: once started, onFrame is called on every display frame with the time
 * since the previous one, until it returns true or stop() is called. Times are in nanoseconds.
 */
public abstract class Animator<T> {

    private final T callback;
    private long startTime;
    private long currentFrameTime;
    private boolean running;

    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (!running) {
                return;
            }
            long previousFrameTime = currentFrameTime;
            currentFrameTime = Math.max(frameTimeNanos, previousFrameTime);
            if (onFrame(callback, (currentFrameTime - previousFrameTime) * 1e-9f)) {
                running = false;
            } else {
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    };

    public Animator(T callback) {
        this.callback = callback;
    }

    /** Returns true to end the animation. */
    protected abstract boolean onFrame(T callback, float timeDeltaInSeconds);

    public void start() {
        stop();
        startTime = System.nanoTime();
        currentFrameTime = startTime;
        running = true;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    public void stop() {
        if (running) {
            running = false;
            Choreographer.getInstance().removeFrameCallback(frameCallback);
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public long getCurrentFrameTime() {
        return currentFrameTime;
    }
}
