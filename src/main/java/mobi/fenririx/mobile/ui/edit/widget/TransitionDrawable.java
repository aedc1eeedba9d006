package mobi.fenririx.mobile.ui.edit.widget;

import android.graphics.drawable.BitmapDrawable;

/**
 * A cross-fade between two watermarks of different sizes, each kept in the corner given by the
 * watermark position (1 top left, 2 top right, 4 bottom left, else bottom right).
 */
public class TransitionDrawable extends android.graphics.drawable.TransitionDrawable {

    public TransitionDrawable(BitmapDrawable[] layers, int oldWidth, int oldHeight, int newWidth, int newHeight,
                              int watermarkPos) {
        super(layers);
        int width = Math.max(oldWidth, newWidth);
        int height = Math.max(oldHeight, newHeight);
        boolean left = watermarkPos == 1 || watermarkPos == 4;
        boolean top = watermarkPos == 1 || watermarkPos == 2;
        int[][] sizes = {{oldWidth, oldHeight}, {newWidth, newHeight}};
        for (int i = 0; i < 2; i++) {
            int spareX = width - sizes[i][0];
            int spareY = height - sizes[i][1];
            setLayerInset(i, left ? 0 : spareX, top ? 0 : spareY, left ? spareX : 0, top ? spareY : 0);
        }
    }
}
