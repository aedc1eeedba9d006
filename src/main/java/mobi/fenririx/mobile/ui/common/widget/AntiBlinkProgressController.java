/*
 * Delays a progress view and fades it in with a view animation, and hides it at once by cancelling
 * that animation. The three public constructors differ only in where the view is looked up.
 */
package mobi.fenririx.mobile.ui.common.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import mobi.fenririx.mobile.common.R;

/**
 * Shows a progress view only when the work takes a while: the view fades in after a short delay,
 * so a quick load never makes it blink.
 */
public class AntiBlinkProgressController {
    private static final long SHOW_DELAY_MILLIS = 500;
    private static final long FADE_IN_MILLIS = 300;

    private final View progress;

    public AntiBlinkProgressController(Activity activity, int progressViewId) {
        this(activity.findViewById(progressViewId));
    }

    public AntiBlinkProgressController(Dialog dialog, int progressViewId) {
        this(dialog.findViewById(progressViewId));
    }

    public AntiBlinkProgressController(View root, int progressViewId) {
        this(root.findViewById(progressViewId));
    }

    private AntiBlinkProgressController(View progress) {
        this.progress = progress;
    }

    public void showProgress() {
        Animation fadeIn = AnimationUtils.loadAnimation(progress.getContext(), R.anim.anti_blink_progress_fade_in);
        // With a start offset, fillBefore keeps the animation's first frame applied during the
        // wait. The view, though VISIBLE, shows the fade's starting state for the first 500 ms and
        // reaches the end state at 800 ms.
        fadeIn.setStartOffset(SHOW_DELAY_MILLIS);
        fadeIn.setDuration(FADE_IN_MILLIS);
        fadeIn.setFillBefore(true);
        progress.setVisibility(View.VISIBLE);
        progress.startAnimation(fadeIn);
    }

    public void hideProgress() {
        // Clearing first cancels a fade still waiting in its offset, so hiding within 500 ms keeps
        // the view from ever appearing.
        progress.clearAnimation();
        progress.setVisibility(View.INVISIBLE);
    }
}
