package mobi.fenririx.mobile.ui.dialogs;

import android.content.Context;
import android.widget.TextView;

import mobi.fenririx.mobile.common.R;

/**
 * A spinner with a message, shown while the user waits.
 */
public class ProgressDialog extends android.app.Dialog {
    public ProgressDialog(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.progress_dialog);
    }

    public void setMessage(int stringResId) {
        ((TextView) findViewById(R.id.message)).setText(stringResId);
    }
}
