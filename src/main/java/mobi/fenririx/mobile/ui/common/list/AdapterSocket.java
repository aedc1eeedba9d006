package mobi.fenririx.mobile.ui.common.list;

import android.view.View;

/**
 * Holds the item adapter that one (recycled) row view shows. Plugging another adapter detaches the
 * view from the previous one and attaches it to the new one; plugging the same one updates it.
 */
public class AdapterSocket {
    private final View view;
    private ListItemAdapter adapter;

    public AdapterSocket(View view) {
        this.view = view;
    }

    public void plugAdapter(ListItemAdapter newAdapter) {
        if (newAdapter == adapter) {
            if (adapter != null) {
                adapter.onViewUpdate(view);
            }
            return;
        }
        if (adapter != null) {
            adapter.detachView(view);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.attachView(view);
        }
    }
}
