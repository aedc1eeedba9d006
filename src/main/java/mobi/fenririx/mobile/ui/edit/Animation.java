package mobi.fenririx.mobile.ui.edit;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Moves a value from one number to another at a steady speed (units per second), telling the callback
 * each step on the main thread, then once at the end. stop() ends it without the end call.
 */
public class Animation {

    public interface Callback {
        void onAnimatedPropertyChanged(float value);

        void onAnimationComplete();
    }

    private static final long STEP_MILLIS = 16;

    private final Callback callback;
    private final Handler handler = new Handler();
    private float from;
    private float to;
    private long startTime;
    private long duration;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - startTime;
            if (elapsed >= duration) {
                callback.onAnimationComplete();
            } else {
                callback.onAnimatedPropertyChanged(from + (to - from) * elapsed / duration);
                handler.postDelayed(this, STEP_MILLIS);
            }
        }
    };

    public Animation(Callback callback) {
        this.callback = callback;
    }

    public void start(float from, float to, float speed) {
        this.from = from;
        this.to = to;
        this.duration = (long) (Math.abs(to - from) / speed * 1000);
        this.startTime = SystemClock.uptimeMillis();
        handler.removeCallbacks(step);
        handler.post(step);
    }

    public void stop() {
        handler.removeCallbacks(step);
    }
}
