package mobi.fenririx.mobile.ui.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;

/** The cover over the preview while no camera shows: start() opens it with a fade, stop() ends that fade. */
public class PanelShutter extends View {
    private static final long OPEN_MILLIS = 300;

    public PanelShutter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void start() {
        AlphaAnimation open = new AlphaAnimation(1, 0);
        open.setDuration(OPEN_MILLIS);
        startAnimation(open);
        setVisibility(GONE);
    }

    public void stop() {
        clearAnimation();
    }
}
