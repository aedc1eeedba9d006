/*
 * Heart-shaped view that fills with a red inner heart centred on the button background. The inner
 * heart's width and height grow linearly with a level that runs from 0 to maxLevel. setLevel and
 * setMaxLevel resize it at once, and growTo does the same and then animates from the old size to
 * the new one. Both dimensions are recomputed from currentLevel and maxLevel after every change.
 */
package mobi.fenririx.mobile.ui.game_of_likes.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import mobi.fenririx.common.Ui;
import mobi.fenririx.valentine.R;

public class Heart extends FrameLayout {

    /**
     * Inner heart size in dips at maxLevel; because the minimum is 0, level 0 gives an invisible
     * heart.
     */
    private final static float HEART_MAX_WIDTH_DIPS = 113.4f;

    private final static float HEART_MAX_HEIGHT_DIPS = 96.7f;

    private final static float HEART_MIN_WIDTH_DIPS = 0f;

    private final static float HEART_MIN_HEIGHT_DIPS = 0f;

    /***** Уровень сердца: 0..maxLevel. Закрашенная часть. *****/
    private int currentLevel;

    /***** Максимальный текущий уровень: currentLevel не может быть больше *****/
    private int maxLevel =  15;

    private ImageView smallHeart;

    public Heart(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundResource(R.drawable.heart_button);

        smallHeart = new ImageView(context);
        smallHeart.setImageResource(R.drawable.heart_game_red);
        addView(smallHeart);

        updateSmallHeart();
    }

    public void setLevel(int level) {

        // Levels above maxLevel are clamped to it, and an unchanged level skips the layout update.
        if (currentLevel != level) {
            if (level >= maxLevel) {
                currentLevel = maxLevel;
            } else {
                currentLevel = level;
            }

            updateSmallHeart();
        }
    }

    public void growTo(int level) {

        // oldLevel is captured before setLevel, so the animation starts at the previous size and
        // ends at the clamped new level; with maxLevel 15, growTo(20) from level 14 animates to
        // level 15.
        if (currentLevel != level) {
            int oldLevel = currentLevel;
            setLevel(level);
            animateGrow(oldLevel, currentLevel);
        }
    }

    public void setMaxLevel(int maxLevel) {
        if (this.maxLevel != maxLevel) {
            this.maxLevel = maxLevel;

            // Lowering the maximum clamps the current level, which keeps currentLevel at or below
            // maxLevel.
            if (currentLevel >= maxLevel) {
                currentLevel = maxLevel;
            }

            updateSmallHeart();
        }
    }

    private void updateSmallHeart() {
        int width = getSmallHeartWidth(getContext(), currentLevel, maxLevel);
        int height = getSmallHeartHeight(getContext(), currentLevel, maxLevel);
        LayoutParams smallHeartLayoutParams = new LayoutParams(width, height);
        smallHeartLayoutParams.gravity = Gravity.CENTER;
        smallHeart.setLayoutParams(smallHeartLayoutParams);
    }

    private static int getSmallHeartWidth(Context context, int level, int maxLevel) {
        // Linear scale: with maxLevel 15 and level 5, the heart is 113.4 * 5 / 15 = 37.8 dips wide
        // and 96.7 * 5 / 15 ≈ 32.2 dips high, and these values are then converted to pixels.
        float widthDips = HEART_MIN_WIDTH_DIPS + (HEART_MAX_WIDTH_DIPS * level / maxLevel);
        return Ui.toPixels(context, widthDips);
    }

    private static int getSmallHeartHeight(Context context, int level, int maxLevel) {
        float heightDips = HEART_MIN_HEIGHT_DIPS + (HEART_MAX_HEIGHT_DIPS * level / maxLevel);
        return Ui.toPixels(context, heightDips);
    }

    private void animateGrow(int fromLevel, int toLevel) {
        final View view = smallHeart;

        final int oldW = getSmallHeartWidth(getContext(), fromLevel, maxLevel);
        final int oldH = getSmallHeartHeight(getContext(), fromLevel, maxLevel);
        final int width = getSmallHeartWidth(getContext(), toLevel, maxLevel);
        final int height = getSmallHeartHeight(getContext(), toLevel, maxLevel);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        // The height is zeroed so the view does not show at the final size that setLevel already
        // applied before the first frame is drawn.
        layoutParams.height = 0;

        view.setVisibility(View.VISIBLE);

        Animation a = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = (int) (oldW + ((width - oldW) * interpolatedTime));
                layoutParams.height = (int) (oldH + ((height - oldH) * interpolatedTime));
                // An AnticipateOvershootInterpolator with tension 7 drives the fraction below 0
                // and above 1 during the 250 ms run. The heart therefore briefly shrinks below its
                // start size and overshoots its target, and negative sizes are clamped to 0.
                if (layoutParams.width < 0) {
                    layoutParams.width = 0;
                }
                if (layoutParams.height < 0) {
                    layoutParams.height = 0;
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setInterpolator(new AnticipateOvershootInterpolator(7.0f));
        a.setDuration(250);

        view.startAnimation(a);
    }
}
