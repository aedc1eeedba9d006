package mobi.fenririx.mobile.ui.common.list;

/**
 * Click on one item of a list; item is whatever the list hands out for that row.
 */
public interface OnItemClickListener {
    void onItemClick(Object item);
}
