package mobi.fenririx.mobile.ui.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The transparent layer over the preview that takes taps; in self-shot mode it draws a frame round the
 * preview, since then a tap anywhere takes the shot.
 */
public class PreviewOverlay extends View {
    private final Paint paint = new Paint();
    private boolean selfShotMode;

    public PreviewOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void setSelfShotMode(boolean selfShotMode) {
        this.selfShotMode = selfShotMode;
        invalidate();
    }

    /** Keeps the overlay that far below its parent's top. */
    public void setViewMargin(int px) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        params.topMargin = px;
        setLayoutParams(params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (selfShotMode) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }
}
