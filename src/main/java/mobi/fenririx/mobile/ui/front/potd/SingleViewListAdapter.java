/*
 * Presents one caller-supplied view as a list of zero or one items: the count is 1 only while a
 * non-null view is set, and createView returns that same view.
 */
package mobi.fenririx.mobile.ui.front.potd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mobi.fenririx.mobile.ui.common.list.ListAdapter2;

public class SingleViewListAdapter extends ListAdapter2 {

    private View view;

    public SingleViewListAdapter(Context context) {
        super(context);
    }

    public void setView(View view) {
        // Notifying lets an attached list add or remove the cell.
        this.view = view;
        notifyDataSetChanged();
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, int position, ViewGroup parent) {
        return view;
    }

    @Override
    public int getCount() {
        // Setting a null view empties the list.
        return (view != null) ? 1 : 0;
    }

}
