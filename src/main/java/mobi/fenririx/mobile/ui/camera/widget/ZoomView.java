/*
 * Holds a range min..max and a current position. Taps, drags and the step methods go through
 * change(), which clamps the new level and calls the listener only when it really moves.
 * setPosition sets the level silently, without clamping. onTouchEvent maps a y coordinate to a
 * level, and onDraw maps the level back to a y for the knob.
 */
package mobi.fenririx.mobile.ui.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A vertical zoom slider, top the most zoom; the volume keys step it. */
public class ZoomView extends View {

    public interface OnZoomChangedListener {
        void onZoomChanged(int zoomLevel);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnZoomChangedListener listener;
    private int min;
    private int max;
    private int position;

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnZoomChangedListener(OnZoomChangedListener listener) {
        this.listener = listener;
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /**
     * Neither clamps nor notifies, so the slider can be synced from the camera without an echo.
     */
    public void setPosition(int position) {
        this.position = position;
        invalidate();
    }

    public void zoomUp() {
        change(position + 1);
    }

    public void zoomDown() {
        change(position - 1);
    }

    private void change(int newPosition) {
        // Clamps into min..max, e.g. zoomUp at position 10 with max 10 stays at 10, and no
        // listener call follows.
        newPosition = Math.max(min, Math.min(max, newPosition));
        if (newPosition != position) {
            setPosition(newPosition);
            if (listener != null) {
                listener.onZoomChanged(newPosition);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height > 0 && max > min) {
            // Share is 1 at the top and 0 at the bottom, e.g. height 200, no padding, y 50: share
            // 0.75, and with min 0 and max 10 the level is round(7.5) = 8.
            float share = 1 - (event.getY() - getPaddingTop()) / height;
            change(min + Math.round(share * (max - min)));
        }
        // Consumes every event, so the drag's later move events keep arriving here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        canvas.drawLine(x, top, x, bottom, paint);
        // With an empty range the knob stays at the bottom, which also avoids dividing by zero.
        float y = max > min ? bottom - (bottom - top) * (position - min) / (max - min) : bottom;
        canvas.drawCircle(x, y, getWidth() / 4f, paint);
    }
}
