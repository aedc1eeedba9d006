package mobi.fenririx.mobile.ui.common;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Rows of three cells over a source adapter (a GridAdapter with three columns).
 */
public class ThreeColumnsAdapter extends GridAdapter {
    public static final int COLUMNS = 3;

    /**
     * Cells as wide as three fit across the display, with the default padding between and around
     * them.
     */
    public ThreeColumnsAdapter(Context context) {
        super(context, COLUMNS);
    }

    /**
     * cellSize -1 (MATCH_PARENT) takes the width from the display.
     */
    public ThreeColumnsAdapter(Context context, int cellSize, int padding) {
        super(context, COLUMNS, cellSize, padding);
    }

    /**
     * The cell size, in pixels, of a three-column grid with the default padding over the whole
     * display width.
     */
    public static int estimateCellSize(DisplayMetrics displayMetrics) {
        int padding = Math.round(DEFAULT_PADDING_DIPS * displayMetrics.density);
        return Math.max(1, (displayMetrics.widthPixels - (COLUMNS + 1) * padding) / COLUMNS);
    }
}
