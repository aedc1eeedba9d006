/*
 * Wires a DataSource to a ListView. The source reports pages through dataSourceListener, which
 * writes them into adapterDataInterface. The rows come from listAdapter, wrapped first in a
 * three-column or showcase decorator and then in a LoadMoreAdapter that can show a bottom spinner.
 * By default one private ItemsAdapter serves as both the list adapter and the data interface.
 * onViewCreated reads the setters once to build the adapter chain. Scrolling to the last row asks
 * the source for the page after the last item's data, and updateProgress keeps both spinners in
 * step with the source's loading state.
 */
package mobi.fenririx.mobile.ui.common.grid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.LoadMoreAdapter;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;
import mobi.fenririx.mobile.ui.common.list.ListAdapter2;
import mobi.fenririx.mobile.ui.common.showcase.ShowcaseAdapter;

/**
 * A list of photos in rows of three, fed page by page by a DataSource: the first page loads when
 * the view is made, the next one when the list is scrolled to its bottom, until the source reports
 * the bottom reached. By default each cell shows its ListItem's picture and a tap reports the
 * item's data; a list adapter and data interface of one's own can replace that.
 */
public class PhotoGridSegment extends UiSegment {

    /**
     * SHOWCASE lays the cells out with ShowcaseAdapter; THREE_COLUMNS, the default, uses a plain
     * ThreeColumnsAdapter.
     */
    public enum DecoratorAdapterType {
        THREE_COLUMNS, SHOWCASE
    }

    public interface OnItemClickListener {
        void onItemClick(Object data, PhotoGridSegment segment);
    }

    private final DataSource dataSource;
    /**
     * This and adapterDataInterface stay null until onViewCreated fills in the defaults, unless
     * the caller sets them before that.
     */
    private ListAdapter2 listAdapter;
    private AdapterDataInterface adapterDataInterface;
    private DecoratorAdapterType decoratorAdapterType = DecoratorAdapterType.THREE_COLUMNS;
    private OnItemClickListener onItemClickListener;
    private AbsListView.OnScrollListener onListScrollListener;
    private LoadMoreAdapter loadMoreAdapter;
    private View progress;

    public PhotoGridSegment(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Read only in onViewCreated, so this and the other setters must be called before the view is
     * created. Setting an adapter here means the default ItemsAdapter is never made, and
     * adapterDataInterface is not filled in from it.
     */
    public void setListAdapter(ListAdapter2 listAdapter) {
        this.listAdapter = listAdapter;
    }

    public void setAdapterDataInterface(AdapterDataInterface adapterDataInterface) {
        this.adapterDataInterface = adapterDataInterface;
    }

    public void setDecoratorAdapterType(DecoratorAdapterType decoratorAdapterType) {
        this.decoratorAdapterType = decoratorAdapterType;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnListScrollListener(AbsListView.OnScrollListener onListScrollListener) {
        this.onListScrollListener = onListScrollListener;
    }

    /**
     * The items now in the grid, in display order.
     */
    public List<ListItem> getListItems() {
        // The default adapter hands out a copy, so changing the returned list does not change the
        // grid.
        return adapterDataInterface != null ? adapterDataInterface.getItems() : new ArrayList<ListItem>();
    }

    @Override
    protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.photo_grid_segment, parent, false);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        Activity activity = getActivity();
        if (listAdapter == null) {
            ItemsAdapter itemsAdapter = new ItemsAdapter(activity);
            listAdapter = itemsAdapter;
            // A data interface set by the caller is kept even with the default adapter; loaded
            // pages then go to it rather than to the ItemsAdapter.
            if (adapterDataInterface == null) {
                adapterDataInterface = itemsAdapter;
            }
        }
        // The adapter chain runs from the item adapter, to the decorator grouping items into rows
        // of three, to LoadMoreAdapter adding the bottom spinner; the ListView sees only the
        // outermost.
        ThreeColumnsAdapter decorator = decoratorAdapterType == DecoratorAdapterType.SHOWCASE
                ? new ShowcaseAdapter(activity) : new ThreeColumnsAdapter(activity);
        decorator.setSourceAdapter(listAdapter);
        loadMoreAdapter = new LoadMoreAdapter(activity, decorator);

        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(loadMoreAdapter);
        list.setOnScrollListener(onScrollListener);
        progress = view.findViewById(R.id.progress);

        // The listener is set before doUpdate because notifyLoadCallback drops results while no
        // listener is set.
        dataSource.setListener(dataSourceListener);
        // A view made again over items already held shows them without a reload.
        if (getListItems().isEmpty()) {
            dataSource.doUpdate();
        }
        // Runs after doUpdate, so the full-screen spinner shows for the load just started.
        updateProgress();
    }

    private void updateProgress() {
        boolean loading = dataSource.isLoading();
        boolean empty = getListItems().isEmpty();
        // Loading with no items shows the full-screen spinner, loading with items shows the bottom
        // one, and not loading hides both.
        progress.setVisibility(loading && empty ? View.VISIBLE : View.INVISIBLE);
        loadMoreAdapter.setShowLoadMoreProgress(loading && !empty);
    }

    private void loadMoreIfAtBottom(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount counts the ListView's rows, not items: for example, 10 rows with rows 7
        // to 9 visible gives 7 + 3 >= 10. The isLoading check keeps repeated onScroll calls at the
        // bottom from asking for the same page again, and an empty list never triggers a load.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && !dataSource.isLoading() && !dataSource.isBottomReached()) {
            List<ListItem> items = getListItems();
            if (!items.isEmpty()) {
                // The last item's data tells the source where the next page starts.
                dataSource.loadMore(items.get(items.size() - 1).getData());
                updateProgress();
            }
        }
    }

    private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (onListScrollListener != null) {
                onListScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (onListScrollListener != null) {
                onListScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            loadMoreIfAtBottom(firstVisibleItem, visibleItemCount, totalItemCount);
        }
    };

    private final DataSource.Listener dataSourceListener = new DataSource.Listener() {
        @Override
        public void onLoaded(DataSource.LoadType type, List<ListItem> items, Throwable error) {
            // On error the items are left as they were, and only the spinners are updated.
            if (error != null) {
                Log.e(error);
            } else if (type == DataSource.LoadType.UPDATE) {
                adapterDataInterface.setData(items);
            } else {
                adapterDataInterface.addData(items);
            }
            // A load may finish while the segment has no view; the spinners are refreshed only
            // while it has one.
            if (getView() != null) {
                updateProgress();
            }
        }

        @Override
        public void onItemChanged(int index, ListItem item) {
            // index is a position in the data interface's items.
            adapterDataInterface.onSingleItemChanged(index, item);
        }
    };

    /**
     * The default cells: each shows its item's picture, loaded through the activity's picture
     * loader, and reports its item's data on a tap.
     */
    private class ItemsAdapter extends ListAdapter2 implements AdapterDataInterface {
        private final List<ListItem> items = new ArrayList<ListItem>();
        private final PictureLoader pictureLoader;

        ItemsAdapter(Activity activity) {
            super(activity);
            pictureLoader = PictureLoader.defaultFromActivity(activity);
        }

        @Override
        public void setData(List<ListItem> newItems) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        @Override
        public void addData(List<ListItem> newItems) {
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        @Override
        public void onSingleItemChanged(int index, ListItem item) {
            items.set(index, item);
            notifyDataSetChanged();
        }

        @Override
        public List<ListItem> getItems() {
            return new ArrayList<ListItem>(items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        protected View createView(LayoutInflater inflater, int position, ViewGroup parent) {
            // Cell builds the ImageView and stores itself in the view's tag, which updateView
            // reads back to rebind a recycled view.
            return new Cell(getContext()).image;
        }

        @Override
        protected void updateView(int position, View view, ViewGroup parent) {
            ((Cell) view.getTag()).bind(items.get(position));
        }

        private class Cell implements PictureLoader.OnPictureLoadedListener, View.OnClickListener {
            final ImageView image;
            ListItem item;

            Cell(Context context) {
                image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundResource(R.color.loadingPicture_backgroundColor);
                image.setTag(this);
                image.setOnClickListener(this);
                // Each cell hears about every picture the loader finishes and filters by key in
                // onPictureLoaded.
                pictureLoader.addOnPictureLoadedListener(this);
            }

            void bind(ListItem item) {
                this.item = item;
                // A cached picture shows at once. A miss sets null, which clears the picture left
                // over from the item this recycled cell showed before, and then requests the load.
                Bitmap bitmap = pictureLoader.getPicture(item.getPictureUid());
                image.setImageBitmap(bitmap);
                if (bitmap == null) {
                    pictureLoader.requestPhoto(item.getPictureUid(), item.getLoadPictureCallable());
                }
            }

            @Override
            public void onPictureLoaded(String key, Bitmap bitmap) {
                // The key check stops a late picture for an item this cell no longer shows from
                // landing on it.
                if (item != null && key.equals(item.getPictureUid())) {
                    image.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onClick(View view) {
                // item is null until the first bind.
                if (item != null && onItemClickListener != null) {
                    onItemClickListener.onItemClick(item.getData(), PhotoGridSegment.this);
                }
            }
        }
    }
}
