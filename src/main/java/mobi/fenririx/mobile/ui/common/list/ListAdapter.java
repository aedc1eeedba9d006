package mobi.fenririx.mobile.ui.common.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.R;

/**
 * List adapter whose rows are bound by one ListItemAdapter per position: a new row view comes from
 * createView, and every row view keeps an AdapterSocket under R.id.adapterSocket.
 */
public abstract class ListAdapter extends BaseAdapter {
    private final LayoutInflater layoutInflater;

    public ListAdapter(Context context) {
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        AdapterSocket socket;
        if (convertView == null) {
            view = createView(layoutInflater, position, parent);
            socket = new AdapterSocket(view);
            ViewTags.setTag(view, R.id.adapterSocket, socket);
        } else {
            view = convertView;
            socket = (AdapterSocket) ViewTags.getTag(view, R.id.adapterSocket);
        }
        socket.plugAdapter(getAdapter(position));
        return view;
    }

    protected abstract ListItemAdapter getAdapter(int position);

    protected abstract View createView(LayoutInflater inflater, int position, ViewGroup parent);
}
