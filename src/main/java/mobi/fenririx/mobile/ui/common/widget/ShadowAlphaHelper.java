package mobi.fenririx.mobile.ui.common.widget;

import android.view.View;

/**
 * Shows and hides the dimming overlay of a ShadowImageButton through its alpha, so the overlay
 * keeps its place and size while hidden.
 */
public class ShadowAlphaHelper {
    public void show(View overlay) {
        overlay.setAlpha(1f);
    }

    public void hide(View overlay) {
        overlay.setAlpha(0f);
    }
}
