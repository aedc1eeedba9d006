/*
 * Draws the image clipped to a rounded rectangle with a 4dp corner radius. The path is rebuilt on
 * every layout and applied around the normal drawing in onDraw.
 */
package mobi.fenririx.mobile.ui.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class RoundedCornersImageView extends ImageView {

    private final float cornerRadius;
    private final Path clipPath;
    private final RectF tempRectF;

    @SuppressLint("NewApi")
	public RoundedCornersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        clipPath = new Path();
        tempRectF = new RectF();
        // Converts 4dp to pixels; for example, at density 2.0 the radius is 8px.
        cornerRadius = 4 * getResources().getDisplayMetrics().density;

        // From API 11 a software layer is used, because path clipping is not supported under
        // hardware acceleration on older releases.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        float width = right - left;
        float height = bottom - top;

        // rr is the arc diameter, and each corner's arc box is an rr-sized square. For example,
        // with an 8px radius on a 100x60 view, the top-left box is (0,0,16,16).
        float rr = 2 * cornerRadius;

        RectF rect = tempRectF;

        clipPath.reset();

        rect.set(0, 0, rr, rr);
        // Each arc sweeps -90 degrees. arcTo joins the arcs with straight lines, so the path runs
        // top-left, bottom-left, bottom-right, top-right, and close() adds the top edge.
        clipPath.arcTo(rect, -90, -90);

        rect.set(0, height - rr, rr, height);
        clipPath.arcTo(rect, 180, -90);

        rect.set(width - rr, height - rr, width, height);
        clipPath.arcTo(rect, 90, -90);

        rect.set(width - rr, 0, width, rr);
        clipPath.arcTo(rect, 0, -90);

        clipPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Save and restore keep the clip from leaking into later drawing on the same canvas.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
