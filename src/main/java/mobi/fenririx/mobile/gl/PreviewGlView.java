/*
 * A GLSurfaceView that asks for an OpenGL ES 2 context and measures itself as a square of its
 * smaller measured side.
 */
package mobi.fenririx.mobile.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/** The editor's square preview surface, drawn with OpenGL ES 2. */
public class PreviewGlView extends GLSurfaceView {

    public PreviewGlView(Context context) {
        this(context, null);
    }

    public PreviewGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // E.g. 1080 by 1500 is measured as 1080 by 1080.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }
}
