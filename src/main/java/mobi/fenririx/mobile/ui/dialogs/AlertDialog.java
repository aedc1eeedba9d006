package mobi.fenririx.mobile.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import mobi.fenririx.mobile.common.R;

/**
 * The app's message dialog: a message (or a body layout of its own) and up to two buttons. A
 * button tells its listener, if any, with this dialog as the DialogInterface, then closes the
 * dialog. An object can ride along as the attachment, for the listeners to read.
 */
public class AlertDialog extends android.app.Dialog {
    private final TextView message;
    private final ViewGroup content;
    private Object attachment;

    public AlertDialog(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.alert_dialog);
        message = (TextView) findViewById(R.id.message);
        content = (ViewGroup) findViewById(R.id.dialogContent);
        findViewById(R.id.positive_button).setVisibility(View.GONE);
        findViewById(R.id.negative_button).setVisibility(View.GONE);
    }

    public void setMessage(int stringResId) {
        message.setText(stringResId);
    }

    /**
     * Shows the layout instead of the message.
     */
    public void setContent(int layoutResId) {
        content.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, content, true);
        message.setVisibility(View.GONE);
    }

    public void setPositiveButton(int stringResId, DialogInterface.OnClickListener listener) {
        setButton(R.id.positive_button, DialogInterface.BUTTON_POSITIVE, stringResId, listener);
    }

    public void setNegativeButton(int stringResId, DialogInterface.OnClickListener listener) {
        setButton(R.id.negative_button, DialogInterface.BUTTON_NEGATIVE, stringResId, listener);
    }

    private void setButton(int buttonId, final int which, int stringResId, final DialogInterface.OnClickListener listener) {
        Button button = (Button) findViewById(buttonId);
        button.setText(stringResId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(AlertDialog.this, which);
                }
                dismiss();
            }
        });
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    public Object getAttachment() {
        return attachment;
    }
}
