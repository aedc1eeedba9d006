/*
 * Builds a vertical list of rows, one per Line, inside a plain LinearLayout that is the whole
 * dialog content; a tap on a row dismisses the dialog and then passes that Line's id to the
 * listener. setLines can be called again to replace the rows, and the listener may be set before
 * or after it, since a row reads the listener only when tapped.
 */
package mobi.fenririx.mobile.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mobi.fenririx.mobile.common.R;

/**
 * A menu of lines (icon and text each). Tapping a line closes the menu and tells the listener the
 * line's id. An object can ride along as the attachment, for the listener to read.
 */
public class MultiLineDialog extends android.app.Dialog {

    /**
     * One row: lineId is what the listener receives, the two resource ids fill the row's text and
     * icon.
     */
    public static class Line {
        public final long lineId;
        public final int textResId;
        public final int iconResId;

        public Line(long lineId, int textResId, int iconResId) {
            this.lineId = lineId;
            this.textResId = textResId;
            this.iconResId = iconResId;
        }
    }

    public interface OnLineClickListener {
        void onLineClick(MultiLineDialog dialog, long lineId);
    }

    private final LinearLayout linesView;
    private OnLineClickListener onLineClickListener;
    private Object attachment;

    public MultiLineDialog(Context context) {
        super(context, R.style.DialogTheme);
        setCanceledOnTouchOutside(true);
        linesView = new LinearLayout(context);
        linesView.setOrientation(LinearLayout.VERTICAL);
        linesView.setBackgroundResource(R.drawable.background_dialogue_2);
        setContentView(linesView);
    }

    public void setLines(List<Line> lines) {
        // Old rows go first, so each call shows exactly the given list; an empty list leaves the
        // dialog with no rows.
        linesView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final Line line : lines) {
            // Inflated against linesView but not attached, so the row gets the layout params of a
            // LinearLayout child; addView below attaches it.
            View row = inflater.inflate(R.layout.multiline_dialog_list_item, linesView, false);
            ((ImageView) row.findViewById(R.id.icon)).setImageResource(line.iconResId);
            ((TextView) row.findViewById(R.id.text)).setText(line.textResId);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before the listener runs; the attachment stays readable from the
                    // dialog handed to it.
                    dismiss();
                    if (onLineClickListener != null) {
                        onLineClickListener.onLineClick(MultiLineDialog.this, line.lineId);
                    }
                }
            });
            linesView.addView(row);
        }
    }

    public void setOnLineClickListener(OnLineClickListener onLineClickListener) {
        this.onLineClickListener = onLineClickListener;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    public Object getAttachment() {
        return attachment;
    }
}
