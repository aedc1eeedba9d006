/*
 * Wraps a sub-adapter and puts one fixed header view at position 0, shifting every sub-adapter
 * position and view type up by one. The inner observer passes the sub-adapter's change and
 * invalidation events on as this adapter's own, so a list bound to the wrapper refreshes with it.
 */
package mobi.fenririx.mobile.ui.front;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import mobi.fenririx.common.AssertDebug;

public class HeaderAdapter extends BaseAdapter {
    public static final int HEADER = 0;
    private BaseAdapter adapter;
    private View header;
    /**
     * Registered on the sub-adapter in setSubAdapter, so a list that watches only the wrapper
     * still redraws when the sub-adapter's data changes.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void setSubAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(dataSetObserver);
        notifyDataSetChanged();
    }

    public void setHeader(View header) {
        this.header = header;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: a sub-adapter with 4 items gives 5 rows; with no sub-adapter only the header
        // row remains.
        return adapter != null ? adapter.getCount() + 1 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Requires setSubAdapter to have run first; the one extra type is the header's.
        AssertDebug.notNull(adapter);
        return adapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Sub-adapter type 0 becomes 1, so no item shares HEADER's type 0 and gets recycled as the
        // header.
        return position == 0 ? HEADER : adapter.getItemViewType(position - 1) + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view;
        switch (type) {
            case HEADER:
                // Only views of HEADER type are recycled here, so a non-null convertView is reused
                // as is.
                view = convertView != null ? convertView : header;
                break;
            default:
                // position - 1 maps the row back to the sub-adapter's own index.
                view = adapter.getView(position - 1, convertView, parent);
                break;
        }
        return view;
    }
}
