package mobi.fenririx.mobile.ui.common.grid;

import android.content.Context;

import java.util.List;

import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;

/**
 * Pages of items for a PhotoGridSegment. doUpdate loads the first page again, loadMore the page
 * after the given item's data; either reports through notifyLoadCallback (items null on error).
 */
public abstract class DataSource {

    public enum LoadType {
        UPDATE, LOAD_MORE
    }

    interface Listener {
        void onLoaded(LoadType type, List<ListItem> items, Throwable error);

        void onItemChanged(int index, ListItem item);
    }

    private Listener listener;

    void setListener(Listener listener) {
        this.listener = listener;
    }

    public abstract boolean isLoading();

    public abstract void doUpdate();

    public abstract void loadMore(Object bottomItemData);

    public abstract boolean isBottomReached();

    protected void notifyLoadCallback(LoadType type, List<ListItem> items, Throwable error) {
        if (listener != null) {
            listener.onLoaded(type, items, error);
        }
    }

    protected void notifyDataChanged(int index, ListItem item) {
        if (listener != null) {
            listener.onItemChanged(index, item);
        }
    }

    /**
     * Thumbnail size, in pixels, of a grid cell.
     */
    protected int getSuggestedPhotoSize(Context context) {
        return ThreeColumnsAdapter.estimateCellSize(context.getResources().getDisplayMetrics());
    }
}
