/*
 * Builds three hidden single-line text views once and afterwards changes only their text and
 * visibility, so the row's children never change.
 */
package mobi.fenririx.mobile.ui.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows up to three tags of a card in a row, each as "#tag".
 */
public class ThreeTagsView extends LinearLayout {
    private static final int MAX_TAGS = 3;

    private final TextView[] tagViews = new TextView[MAX_TAGS];

    public ThreeTagsView(Context context) {
        this(context, null);
    }

    public ThreeTagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Adds 4 dp of space to the right of each tag, for example 8 px at density 2.
        int padding = Math.round(4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < MAX_TAGS; i++) {
            tagViews[i] = new TextView(context);
            tagViews[i].setSingleLine(true);
            tagViews[i].setPadding(0, 0, padding, 0);
            // GONE rather than INVISIBLE, so unused slots take no space and a row without tags
            // collapses.
            tagViews[i].setVisibility(View.GONE);
            addView(tagViews[i]);
        }
    }

    /**
     * tags may be null or hold more than three; only the first three show.
     */
    public void setTags(ArrayList<String> tags) {
        // Tags a, b, c, d show as #a #b #c; a single tag x shows #x and hides the other two slots,
        // clearing their old text.
        for (int i = 0; i < MAX_TAGS; i++) {
            if (tags != null && i < tags.size()) {
                tagViews[i].setText("#" + tags.get(i));
                tagViews[i].setVisibility(View.VISIBLE);
            } else {
                tagViews[i].setText(null);
                tagViews[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies to all three slots, hidden ones included, so tags shown later keep the color.
     */
    public void setTextColor(int color) {
        for (TextView tagView : tagViews) {
            tagView.setTextColor(color);
        }
    }
}
