package mobi.fenririx.common.ui;

import android.view.View;

public final class LayoutUtils {

    private LayoutUtils() {
    }

    /** Lays the child out at the given position with its measured size. */
    public static void layoutChild(View child, int left, int top) {
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }
}
