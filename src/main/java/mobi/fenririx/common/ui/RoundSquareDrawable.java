/*
 * Stretches a bitmap to fill its bounds and clips it to a rounded rectangle, using a clamped
 * shader whose matrix is rebuilt from the bounds on each draw. A null bitmap leaves no shader, and
 * every method that touches the bitmap checks for that first.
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
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Draws a bitmap scaled to the bounds with rounded corners; with no bitmap it draws nothing. */
public class RoundSquareDrawable extends Drawable {

    private final Bitmap bitmap;
    private final int cornerRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final BitmapShader shader;

    public RoundSquareDrawable(Bitmap bitmap, int cornerRadius) {
        this.bitmap = bitmap;
        this.cornerRadius = cornerRadius;
        // With no bitmap there is no shader; draw returns before the shader would be used.
        shader = bitmap == null ? null : new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bitmap == null || bounds.isEmpty()) {
            return;
        }
        Matrix matrix = new Matrix();
        // X and y are scaled separately, so the aspect ratio is not kept. Example: a 100x50 bitmap
        // in 200x200 bounds is scaled 2 across and 4 down.
        matrix.setScale((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
        // The translation is applied after the scale, so the bitmap's corner lands on the bounds'
        // top-left corner in canvas pixels.
        matrix.postTranslate(bounds.left, bounds.top);
        shader.setLocalMatrix(matrix);
        // The same radius, in pixels, is used for both corner axes.
        canvas.drawRoundRect(new RectF(bounds), cornerRadius, cornerRadius, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 tells the framework the drawable has no intrinsic size and takes whatever bounds it
        // is given.
        return bitmap == null ? -1 : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap == null ? -1 : bitmap.getHeight();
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
        // The cut-off corners are transparent, so the drawable is reported as translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
