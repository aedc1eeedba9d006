/*
 * Draws up to two bitmaps, each scaled to the drawable's width at its own aspect ratio, one pinned
 * to the top edge and one to the bottom. Either bitmap may be null and is then skipped. Alpha and
 * the colour filter go to the one shared Paint.
 */
package mobi.fenririx.mobile.ui.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A compound frame: its top part drawn along the top edge and its bottom part along the bottom edge,
 * each as wide as the bounds.
 */
public class FrameDrawable extends Drawable {
    private final Bitmap top;
    private final Bitmap bottom;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public FrameDrawable(Bitmap top, Bitmap bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (top != null) {
            // Height follows the bitmap's aspect ratio in integer pixels: a 320x40 top on 640-wide
            // bounds gives 640*40/320 = 80.
            int height = bounds.width() * top.getHeight() / top.getWidth();
            canvas.drawBitmap(top, null, new Rect(bounds.left, bounds.top, bounds.right, bounds.top + height), paint);
        }
        if (bottom != null) {
            int height = bounds.width() * bottom.getHeight() / bottom.getWidth();
            canvas.drawBitmap(bottom, null, new Rect(bounds.left, bounds.bottom - height, bounds.right, bounds.bottom), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because only the two strips are painted and the bitmaps may hold
        // transparency.
        return PixelFormat.TRANSLUCENT;
    }
}
