package mobi.fenririx.mobile.ui.feed;

import static mobi.fenririx.mobile.AppTests.views;

import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import mobi.fenririx.valentine.R;

/** Tapping the dialogs of the feed's tests. */
final class FeedTests {

    private FeedTests() {
    }

    /** Clicks the line of the dialog shown last (a MultiLineDialog) that reads the text. */
    static void clickLine(String text) {
        for (View line : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.text)) {
            if (text.contentEquals(((TextView) line).getText())) {
                ((View) line.getParent()).performClick();
                return;
            }
        }
        throw new AssertionError("no line " + text);
    }

    /** Clicks the button of the dialog shown last (an AlertDialog). */
    static void clickButton(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }
}
