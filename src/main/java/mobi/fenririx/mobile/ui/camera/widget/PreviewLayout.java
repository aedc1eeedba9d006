/*
 * Lazily creates its SurfaceView in enableSurface and drops it in removeSurface. The holder's
 * surface events pass through an inner callback, which tracks readiness and then forwards each
 * event to the listener set by setSurfaceListenerCallback. setPreviewSize stores the preview's
 * dimensions as they appear on screen and asks for a new layout. onLayout then centres every
 * child, scaled from those dimensions; until a size is set, children fill the layout exactly.
 */
package mobi.fenririx.mobile.ui.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the camera preview's surface, made while the camera screen runs, and sizes it to fill this
 * layout at the preview's aspect ratio (the overflow is cut off).
 */
public class PreviewLayout extends FrameLayout {
    private SurfaceView surfaceView;
    private SurfaceHolder.Callback surfaceListener;
    /**
     * True only between surfaceChanged and surfaceDestroyed (or removeSurface); surfaceCreated
     * alone does not set it.
     */
    private boolean surfaceReady;
    private int previewWidth;
    private int previewHeight;

    /**
     * Readiness is updated before the event is forwarded, so a listener that calls isSurfaceReady
     * from its callback sees the new state.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (surfaceListener != null) {
                surfaceListener.surfaceCreated(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceReady = true;
            if (surfaceListener != null) {
                surfaceListener.surfaceChanged(holder, format, width, height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
            if (surfaceListener != null) {
                surfaceListener.surfaceDestroyed(holder);
            }
        }
    };

    public PreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * May be set before or after enableSurface; null stops the forwarding, and the ready flag is
     * still kept.
     */
    public void setSurfaceListenerCallback(SurfaceHolder.Callback callback) {
        this.surfaceListener = callback;
    }

    public void enableSurface() {
        // A second call adds no second view while one exists.
        if (surfaceView == null) {
            surfaceView = new SurfaceView(getContext());
            surfaceView.getHolder().addCallback(surfaceCallback);
            addView(surfaceView);
        }
    }

    public void removeSurface() {
        if (surfaceView != null) {
            removeView(surfaceView);
            surfaceView = null;
            // Cleared here too, so isSurfaceReady is false once the view is gone, whatever the
            // holder reports afterwards.
            surfaceReady = false;
        }
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    /** The camera's preview size and how far it is turned on screen (0, 90, 180 or 270). */
    public void setPreviewSize(int width, int height, int rotationDegrees) {
        // A turned preview swaps its sides, e.g. 1280x720 at 90 degrees is stored as 720 wide,
        // 1280 high.
        boolean turned = rotationDegrees % 180 != 0;
        previewWidth = turned ? height : width;
        previewHeight = turned ? width : height;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = width;
            int childHeight = height;
            // A zero size means none was set, and children then fill the layout.
            if (previewWidth > 0 && previewHeight > 0) {
                // The larger factor makes both sides cover the layout, e.g. layout 1080x1800 and
                // preview 720x1280 give max(1.5, 1.40625) = 1.5, so the child is 1080x1920.
                float scale = Math.max((float) width / previewWidth, (float) height / previewHeight);
                childWidth = Math.round(previewWidth * scale);
                childHeight = Math.round(previewHeight * scale);
            }
            int childLeft = (width - childWidth) / 2;
            // Negative when the child is taller, e.g. (1800 - 1920) / 2 = -60, so 60 px are cut
            // off at both top and bottom.
            int childTop = (height - childHeight) / 2;
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }
}
