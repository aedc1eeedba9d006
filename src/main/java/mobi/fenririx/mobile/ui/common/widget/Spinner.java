/*
 * A ProgressBar that always runs in indeterminate mode, whether it is built in code or from a
 * layout.
 */
package mobi.fenririx.mobile.ui.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The app's endless progress spinner.
 */
public class Spinner extends ProgressBar {
    public Spinner(Context context) {
        this(context, null);
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
