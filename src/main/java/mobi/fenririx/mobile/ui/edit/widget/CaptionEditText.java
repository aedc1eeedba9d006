package mobi.fenririx.mobile.ui.edit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import mobi.fenririx.mobile.decorations.Frame;

/** The card's caption, written over the picture in the colour that the card's frame gives. */
public class CaptionEditText extends EditText {

    public CaptionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextStyleFromFrame(Frame frame) {
        setTextColor(frame.getTextColor());
    }
}
