/*
 * Feeds a list or grid with a fixed camera cell followed by at most four picture-of-the-day
 * thumbnails. setData copies and trims the items, and getView inflates or reuses a cell for each
 * view type. Each photo cell keeps an ItemAdapter in its view tag; the ItemAdapter binds a
 * PotdItem and asks the shared PictureLoader for its thumbnail. Loaded pictures come back through
 * listeners registered on that loader. Tapping the camera cell opens the project's camera screen,
 * and tapping a photo opens PotdListActivity.
 */
package mobi.fenririx.mobile.ui.front.potd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;
import mobi.fenririx.mobile.ui.potd.PotdItem;
import mobi.fenririx.mobile.ui.potd.list.PotdListActivity;
import mobi.fenririx.valentine.R;

public class TodayPhotosListAdapter extends BaseAdapter {

    /**
     * View type of adapter position 0, the camera cell; every later position is PHOTO.
     */
    private static final int CAMERA = 0;

    private static final int PHOTO = 1;

    private final Activity activity;
    private final int suggestedSize;
    private final PictureLoader pictureLoader;
    private final LayoutInflater layoutInflater;

    /**
     * Items shown after the camera cell, so adapter position p maps to items index p - 1.
     */
    private final ArrayList<PotdItem> items = new ArrayList<PotdItem>();

    public TodayPhotosListAdapter(final Activity activity, PictureLoader pictureLoader) {
        this.activity = activity;
        this.pictureLoader = pictureLoader;
        final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Target edge in pixels for thumbnail decoding, passed as both width and height whenever a
        // thumbnail is requested.
        suggestedSize = ThreeColumnsAdapter.estimateCellSize(displayMetrics);
        layoutInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        return position == 0 ? CAMERA : PHOTO;
    }

    public void setData(final List<PotdItem> potdItems) {
        items.clear();
        items.addAll(potdItems);
        // Drops everything from index 4 upward, walking backward so removals don't shift indexes
        // still to be visited; e.g. six items leave four, and getCount then returns 5.
        for (int i = items.size() - 1; i >= 0; --i) {
            if (i >= 4) {
                items.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * position is an index into items, not an adapter position, so the cell at adapter position 2
     * is updated by passing index 1.
     */
    public void updateItem(final int position, PotdItem data) {
        items.set(position, data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return 1 + items.size();
    }

    @Override
    public Object getItem(final int position) {
        // The camera cell has no data, so position 0 yields null; other positions return the card
        // of the item one index earlier.
        return position == 0 ? null : items.get(position - 1).card;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final View result;
        final int type = getItemViewType(position);
        if (type == CAMERA) {
            // A recycled camera view already has its click listener, so only a freshly inflated
            // one needs it set.
            if (view == null) {
                result = layoutInflater.inflate(R.layout.potd_front_page_camera_item, parent, false);
                final View button = result.findViewById(R.id.image);
                button.setOnClickListener(onCamerButtonClickListener);
            } else {
                result = view;
            }
        } else if (type == PHOTO) {
            final ItemAdapter adapter;
            if (view == null) {
                result = layoutInflater.inflate(R.layout.potd_front_page_today_item, parent, false);
                adapter = new ItemAdapter(result, pictureLoader);
                // Storing the ItemAdapter on the view lets a recycled cell reach its holder again
                // instead of building a new one, which would also register another loader
                // listener.
                ViewTags.setTag(result, R.id.adapterSocket, adapter);
            } else {
                result = view;
                adapter = ViewTags.getTag(result, R.id.adapterSocket);
            }
            final PotdItem item = items.get(position - 1);
            adapter.setData(item);
        } else {
            throw new IllegalStateException();
        }
        return result;
    }

    private View.OnClickListener onCamerButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            final CommonApp commonApp = CommonApp.Util.getCommonApp(activity);
            final Intent intent = new Intent(activity, commonApp.projectClasses().getCameraClass());
            Activities.startActivityNoAnimation(activity, intent);
        }

    };

    private void onItemClick(final ItemAdapter itemAdapter) {
        final Intent intent = new Intent(activity, PotdListActivity.class);
        Activities.startActivity(activity, intent);
    }

    private class ItemAdapter {

        private final PictureLoader pictureLoader;
        public final View view;
        public final ImageView image;
        public final TextView likesCount;

        public ItemAdapter(View view, PictureLoader pictureLoader) {
            this.view = view;
            this.pictureLoader = pictureLoader;
            this.pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
            image = (ImageView) view.findViewById(R.id.image);
            image.setOnClickListener(onClickListener);
            likesCount = (TextView) view.findViewById(R.id.likes_count);
        }

        private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {

            @Override
            public void onPictureLoaded(String url, Bitmap bitmap) {
                // The loader is shared by all cells, so a cell only takes a bitmap whose URL
                // matches the thumbnail of the item it shows now; late loads for an item it showed
                // before are ignored.
                if (url.equals(item.card.getThumbnail())) {
                    image.setImageBitmap(bitmap);
                }
            }
        };


        private final View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TodayPhotosListAdapter.this.onItemClick(ItemAdapter.this);
            }
        };

        private PotdItem item;

        public void setData(final PotdItem item) {
            // Rebinding the same PotdItem object is skipped, so repeated getView calls don't reset
            // the image or request it again; the new object passed to updateItem forces a full
            // rebind.
            if (item != this.item) {
                this.item = item;

                final Bitmap bitmap = pictureLoader.getPicture(item.card.getThumbnail());
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                } else {
                    // Clear the previous thumbnail so a recycled cell shows nothing until the
                    // listener above receives the new picture.
                    image.setImageBitmap(null);
                    image.clearAnimation();

                    final LoadPictureFromUrlCallable callable = new LoadPictureFromUrlCallable(item.card.getThumbnail(), App.getHttpClient());
                    // Decode toward a square of suggestedSize pixels on each side.
                    callable.setScaleParameters(1, suggestedSize, suggestedSize, true);
                    pictureLoader.requestPhoto(item.card.getThumbnail(), callable);
                }
                // The likes count is hidden for every photo cell, whatever the item holds.
                likesCount.setVisibility(View.GONE);
            }
        }
    }

    public static interface OnItemClickListener {
        public void onItemClick(BaseAdapter adapter, int position);
    }
}
