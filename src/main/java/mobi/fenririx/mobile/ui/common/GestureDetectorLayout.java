package mobi.fenririx.mobile.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Lets a listener see every touch that reaches this layout (e.g. a gesture detector for the
 * closing fling) before its children get it, without taking the touches from them.
 */
public class GestureDetectorLayout extends FrameLayout {
    private View.OnTouchListener touchListener;

    public GestureDetectorLayout(Context context) {
        super(context);
    }

    public GestureDetectorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A listener that wants the gesture keeps receiving it even where no child takes it.
        boolean listened = touchListener != null && touchListener.onTouch(this, event);
        boolean handled = super.dispatchTouchEvent(event);
        return handled || listened;
    }
}
