/*
 * Paints a bitmap through a clamped shader into a circle whose diameter is the shorter side of the
 * bounds. The shader matrix is recomputed from the current bounds on every draw. toBitmap relies
 * on that when it swaps the bounds to render offscreen.
 */
package mobi.fenririx.common.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Draws a bitmap cropped to the largest centred circle that fits the bounds (round avatars). */
public class CircleDrawable extends Drawable {

    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final BitmapShader shader;

    public CircleDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        // Bounds with a zero or negative side draw nothing.
        if (size <= 0) {
            return;
        }
        // The bitmap is scaled to cover the circle and centred on it.
        float scale = size / Math.min(bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Example: a 200x100 bitmap in bounds (0,0,50,50) gives scale 50/100 = 0.5, a 100x50 image
        // and translation (25-50, 25-25) = (-25, 0), so the circle crops 25 px from each side.
        matrix.postTranslate(bounds.exactCenterX() - bitmap.getWidth() * scale / 2,
                bounds.exactCenterY() - bitmap.getHeight() * scale / 2);
        shader.setLocalMatrix(matrix);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), size / 2, paint);
    }

    /** The circle as a bitmap as wide as the bitmap's shorter side, transparent outside it. */
    public Bitmap toBitmap() {
        // The output side is the bitmap's shorter side, so it keeps the bitmap's resolution
        // whatever size the drawable is shown at.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Rect oldBounds = copyBounds();
        // The bounds are swapped only for this offscreen draw and then restored, so a view that
        // shows this drawable keeps its placement.
        setBounds(0, 0, size, size);
        draw(new Canvas(result));
        setBounds(oldBounds);
        return result;
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic size is the whole bitmap, not the square around the circle.
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Everything outside the circle stays transparent, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
