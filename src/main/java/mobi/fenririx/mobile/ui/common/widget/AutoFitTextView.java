/*
 * Measures the text with the view's own paint, stepping the size down one pixel at a time from the
 * size the view had when built. The result is applied in pixels whenever the text or the width
 * changes.
 */
package mobi.fenririx.mobile.ui.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line text view that makes its text smaller, down to half its size, until it fits its
 * width.
 */
public class AutoFitTextView extends TextView {
    private float maxTextSize;

    public AutoFitTextView(Context context) {
        this(context, null);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        // The size from the layout or style is kept as the upper bound. fit never changes it, so
        // text that gets shorter grows back toward it.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fit(getWidth());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fit(width);
    }

    private void fit(int width) {
        // Runs from the super constructor too, before maxTextSize is set.
        int available = width - getPaddingLeft() - getPaddingRight();
        if (maxTextSize <= 0 || available <= 0) {
            return;
        }
        String text = getText().toString();
        float size = maxTextSize;
        getPaint().setTextSize(size);
        // With maxTextSize 40 px, sizes 40, 39 and so on are tried until the text fits the padded
        // width; at 20 the loop stops even if the text is still too wide. The one-pixel step can
        // end just under half for odd sizes: 41 stops at 20.
        while (size > maxTextSize / 2 && getPaint().measureText(text) > available) {
            size -= 1;
            getPaint().setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
