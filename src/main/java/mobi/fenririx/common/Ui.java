/*
 * Static view helpers: dips to pixels, and placing a view by a rectangle or by moving its left or
 * top edge.
 */
package mobi.fenririx.common;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public final class Ui {

    private Ui() {
    }

    /** Density-independent pixels to pixels, rounded. */
    public static int toPixels(Context context, float dips) {
        // 10 dips at density 1.5 give 15 pixels; 3 dips give 4.5, which rounds to 5.
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }

    public static int toPixels(Context context, int dips) {
        return toPixels(context, (float) dips);
    }

    public static void layout(View view, Rect rect) {
        view.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    public static void moveViewHorizontallyTo(View view, int left) {
        // Shifts by the difference, so the width is kept: a view at left 30 moved to 100 shifts by
        // 70.
        view.offsetLeftAndRight(left - view.getLeft());
    }

    public static void moveViewVerticallyTo(View view, int top) {
        view.offsetTopAndBottom(top - view.getTop());
    }

    public static void setRect(Rect rect, int left, int top, int width, int height) {
        // Converts width and height into right and bottom edges.
        rect.set(left, top, left + width, top + height);
    }
}
