/*
 * Each show adds a fresh note view, centered, to the activity's content FrameLayout, runs the
 * popup animation on it and removes it once the animation ends; calling show again while one is up
 * adds a second note.
 */
package mobi.fenririx.mobile.ui.dialogs.share;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import mobi.fenririx.mobile.common.R;

/**
 * A short note over the activity's content, telling that the picture is being posted; it fades in
 * and out by itself (R.anim.popup_animation).
 */
public class Popup {
    private final Activity activity;

    public Popup(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // No content view yet, no note.
        if (content == null) {
            return;
        }
        // Inflated with content as parent for its layout attributes but not attached; addView
        // below attaches it with centered FrameLayout params.
        final View view = activity.getLayoutInflater().inflate(R.layout.toast, content, false);
        ((TextView) view.findViewById(R.id.message)).setText(R.string.editCard_share_dialog_progress_label);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        content.addView(view, params);
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.popup_animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted so it happens after the current animation callback and drawing
                // pass, not from inside them.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        content.removeView(view);
                    }
                });
            }
        });
        view.startAnimation(animation);
    }
}
