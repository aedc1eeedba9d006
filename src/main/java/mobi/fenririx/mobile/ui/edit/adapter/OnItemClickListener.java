package mobi.fenririx.mobile.ui.edit.adapter;

import mobi.fenririx.mobile.decorations.CardDecoration;

/** Taps in the editor's decoration selector. */
public interface OnItemClickListener {

    void onDecorationItemClick(Mode mode, CardDecoration decoration);

    /** A group was opened (isExpanded) or closed; itemIndex is its position in the list. */
    void onGroupItemClick(int itemIndex, boolean isExpanded);

    /** The retry item after a failed decorations sync. */
    void onRetryClick();
}
