/*
 * Joins two adapters into one list: posted photos come first, feed photos follow, and a
 * loading-more row is appended while loading is on and the feed is not empty. Position and view
 * type are derived from the two inner counts, feed positions are shifted back before being
 * delegated, and change notifications from either inner adapter are forwarded as this adapter's
 * own.
 */
package mobi.fenririx.mobile.ui.feed;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import mobi.fenririx.valentine.R;

class ListAdapter extends BaseAdapter {
    private static final int TYPE_POSTED_PHOTO = 0;
    private static final int TYPE_FEED_PHOTO = 1;
    private static final int TYPE_LOADING_MORE = 2;

    private final LayoutInflater layoutInflater;

    private final Adapter postPhotoListAdapter;
    private final Adapter feedAdapter;

    private boolean loading;

    public void setLoading(boolean loading) {
        if (this.loading != loading) {
            this.loading = loading;
            // Notifies only on a real change, since toggling the flag adds or removes the trailing
            // row.
            notifyDataSetChanged();
        }
    }

    public ListAdapter(Context context, Adapter postPhotoAdapter, Adapter feedAdapter) {
        this.layoutInflater = LayoutInflater.from(context);

        this.postPhotoListAdapter = postPhotoAdapter;
        // dataSetObserver is a field initializer and is already built here, even though it is
        // declared below.
        postPhotoAdapter.registerDataSetObserver(dataSetObserver);

        this.feedAdapter = feedAdapter;
        feedAdapter.registerDataSetObserver(dataSetObserver);
    }

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    @Override
    public int getViewTypeCount() {
        // One type per row kind, so the list recycles views only between rows of the same kind.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        int itemType;

        int photoAdapterCount = postPhotoListAdapter.getCount();
        int feedAdapterCount = feedAdapter.getCount();
        // With 2 posted photos, 5 feed photos and loading on, positions 0 to 1 are posted, 2 to 6
        // feed, 7 the loading row, and anything else throws.
        if (position >= 0 && position < photoAdapterCount) {
            itemType = TYPE_POSTED_PHOTO;
        } else if (position >= photoAdapterCount && position < photoAdapterCount + feedAdapterCount) {
            itemType = TYPE_FEED_PHOTO;
        } else if (position == photoAdapterCount + feedAdapterCount) {
            itemType = TYPE_LOADING_MORE;
        } else {
            throw new IllegalArgumentException();
        }

        return itemType;
    }

    @Override
    public int getCount() {
        int count = 0;
        count += postPhotoListAdapter.getCount();
        count += feedAdapter.getCount();
        // The loading row is omitted while the feed is empty, even with loading on.
        if (loading && feedAdapter.getCount()>0)
            count += 1;
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Rows hold no item objects here; data stays inside the inner adapters.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        int itemType = getItemViewType(position);
        if (itemType == TYPE_POSTED_PHOTO) {
            view = postPhotoListAdapter.getView(position, convertView, parent);
        } else if (itemType == TYPE_FEED_PHOTO) {
            // Feed positions are shifted back by the posted count, so with 2 posted photos list
            // position 3 is feed position 1.
            view = feedAdapter.getView(position-postPhotoListAdapter.getCount(), convertView, parent);
        } else if (itemType == TYPE_LOADING_MORE) {
            // The loading row is inflated anew every time; convertView is not reused for it.
            view = layoutInflater.inflate(R.layout.loading_more, null);
        } else {
            throw new IllegalStateException();
        }
        return view;
    }

}
