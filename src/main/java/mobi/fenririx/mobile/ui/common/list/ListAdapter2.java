/*
 * Android list adapter base that reuses the convertView it is given, builds a view with createView
 * only when there is none, and always passes the view to updateView to bind the position.
 */
package mobi.fenririx.mobile.ui.common.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter that builds a row with createView when there is none to reuse and binds every row
 * with updateView.
 */
public abstract class ListAdapter2 extends BaseAdapter {
    private final Context context;
    private final LayoutInflater layoutInflater;

    public ListAdapter2(Context context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public Object getItem(int position) {
        // Subclasses that hand out items override this; the default returns null for every
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : createView(layoutInflater, position, parent);
        updateView(position, view, parent);
        return view;
    }

    protected abstract View createView(LayoutInflater inflater, int position, ViewGroup parent);

    /**
     * Empty by default, so a subclass that does not override it keeps whatever createView put in a
     * row, even when the row is recycled for another position.
     */
    protected void updateView(int position, View view, ViewGroup parent) {
    }
}
