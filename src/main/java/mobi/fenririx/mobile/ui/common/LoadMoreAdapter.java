/*
 * Wraps a source adapter and forwards its change and invalidation events. While progress is shown,
 * one extra row sits at index source.getCount(). That row has its own view type, numbered just
 * after the source's types, so its view is never mixed with the source's views. Every per-row call
 * checks for that row first and passes all other positions through unchanged.
 */
package mobi.fenririx.mobile.ui.common;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import mobi.fenririx.mobile.common.R;

/**
 * Shows the rows of another adapter and, while more rows are being loaded, one more row with a
 * progress (R.layout.loading_more) below them.
 */
public class LoadMoreAdapter extends BaseAdapter {
    private final ListAdapter source;
    private final LayoutInflater layoutInflater;
    private boolean showLoadMoreProgress;

    public LoadMoreAdapter(Activity activity, ListAdapter source) {
        this.source = source;
        this.layoutInflater = LayoutInflater.from(activity);
        // Without this observer the list would not refresh when the source's rows change.
        source.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void setShowLoadMoreProgress(boolean show) {
        // Notifies only on a real change, so repeated calls with the same value cause no redraw.
        if (showLoadMoreProgress != show) {
            showLoadMoreProgress = show;
            notifyDataSetChanged();
        }
    }

    private boolean isProgressRow(int position) {
        // Only reachable when progress is shown, since getCount adds the extra row only then.
        return position >= source.getCount();
    }

    @Override
    public int getCount() {
        return source.getCount() + (showLoadMoreProgress ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isProgressRow(position) ? null : source.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isProgressRow(position) ? -1 : source.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        // One type is added even while no progress row is shown, so the type count stays the same
        // whichever way the flag is set.
        return source.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isProgressRow(position)) {
            // The source's types run 0..n-1, so n is free, e.g. a source with 2 types gives the
            // progress row type 2.
            return source.getViewTypeCount();
        }
        return source.getItemViewType(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return !isProgressRow(position) && source.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because the progress row is never enabled.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isProgressRow(position)) {
            // A convertView here can only be an earlier progress view, because the row has its own
            // view type.
            return convertView != null ? convertView : layoutInflater.inflate(R.layout.loading_more, parent, false);
        }
        return source.getView(position, convertView, parent);
    }
}
