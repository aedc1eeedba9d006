/*
 * Shows up to three photo-of-the-day items as cells, each with a thumbnail, a place badge for its
 * index and a likes count. setData copies the given list and cuts it to its first three entries
 * before notifying observers. getView inflates a cell once and keeps an ItemAdapter holder in a
 * view tag so a recycled view reuses it. Each holder registers with the shared PictureLoader, then
 * either shows a cached bitmap at once or requests a scaled download and fills it in from the load
 * callback. Image clicks go back through the outer adapter to the optional listener, with the
 * cell's last bound position.
 */
package mobi.fenririx.mobile.ui.front.potd;

import android.content.Context;
import android.content.res.Resources;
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
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;
import mobi.fenririx.mobile.ui.potd.PotdItem;
import mobi.fenririx.valentine.R;

public class AwardedPhotosListAdapter extends BaseAdapter {

    public static interface OnItemClickListener {
        public void onItemClick(BaseAdapter listAdapter, int position);
    }

    /**
     * The list itself is the adapter's own, but the PotdItem objects in it are shared with whoever
     * passed them to setData or updateItem.
     */
    private final ArrayList<PotdItem> items = new ArrayList<PotdItem>();
    private final LayoutInflater layoutInflater;
    private final PictureLoader pictureLoader;
    /**
     * Thumbnail size in pixels, estimated from the display metrics as a three-column cell and
     * passed as both size arguments of each download request.
     */
    private final int suggestedSize;
    private OnItemClickListener onItemClickListener;

    public AwardedPhotosListAdapter(Context context, PictureLoader pictureLoader) {
        this.pictureLoader = pictureLoader;
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        suggestedSize = ThreeColumnsAdapter.estimateCellSize(displayMetrics);
        layoutInflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setData(List<PotdItem> potdItems) {
        items.clear();
        items.addAll(potdItems);
        // Walks backwards so removing index i never shifts an index still to be visited. Every
        // entry at index 3 or above is dropped: five items leave the first three, and a list of
        // two is kept whole.
        for (int i = items.size() - 1; i >= 0; --i) {
            if (i >= 3) {
                items.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    public void updateItem(int position, PotdItem data) {
        // position must already exist; anything outside 0..getCount()-1 makes set throw
        // IndexOutOfBoundsException.
        items.set(position, data);
        notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // Returns the item's card, not the PotdItem.
        return items.get(position).card;
    }

    public long getItemId(int position) {
        // Ids are just positions, so they do not follow an item when setData reorders or replaces
        // the list.
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        ItemAdapter itemAdapter;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.potd_front_page_awarderd_item, parent, false);
            itemAdapter = new ItemAdapter(view, pictureLoader);
            // Store the holder on the view so a convertView passed back in can fetch it instead of
            // looking up its children again.
            ViewTags.setTag(view, R.id.adapterSocket, itemAdapter);
        } else {
            itemAdapter = (ItemAdapter)ViewTags.getTag(view, R.id.adapterSocket);
        }
        PotdItem item = items.get(position);
        itemAdapter.setData(item, position);
        return view;
    }

    /**
     * The position is the one the holder was last bound to in getView.
     */
    private void onItemClick(ItemAdapter adapter) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, adapter.getPosition());
        }
    }

    private class ItemAdapter {

        public final View view;
        public final ImageView image;
        public final ImageView place;
        public final TextView likesCount;
        private PotdItem item;
        private final PictureLoader pictureLoader;
        /**
         * -1 never equals a real position, so the first setData always sets the place badge.
         */
        private int position = -1;
        private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
            public void onPictureLoaded(String key, Bitmap bitmap) {
                // Compares the loaded key with the current item's thumbnail, so a bitmap for any
                // other key, or for an item this cell has since stopped showing, is ignored.
                if (key.equals(item.card.getThumbnail())) {
                    image.setImageBitmap(bitmap);
                }
            }
        };
        private final View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                onItemClick(ItemAdapter.this);
            }
        };

        public ItemAdapter(View view, PictureLoader pictureLoader) {
            this.view = view;
            this.pictureLoader = pictureLoader;
            pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
            image = (ImageView)view.findViewById(R.id.image);
            image.setOnClickListener(onClickListener);
            place = (ImageView)view.findViewById(R.id.place);
            likesCount = (TextView)view.findViewById(R.id.likes_count);
        }

        public void setData(PotdItem item, int position) {
            // Reference comparison: rebinding the very same PotdItem instance leaves the thumbnail
            // and likes text as they were and only rechecks the badge.
            if (item != this.item) {
                this.item = item;

                Bitmap bitmap = pictureLoader.getPicture(item.card.getThumbnail());
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                } else {
                    // Clear the picture so a recycled cell does not keep showing the previous
                    // item's thumbnail while the new one loads; the listener sets it when the
                    // download arrives.
                    image.setImageBitmap(null);
                    image.clearAnimation();
                    LoadPictureFromUrlCallable c = new LoadPictureFromUrlCallable(item.card.getThumbnail(),
                            App.getHttpClient());
                    c.setScaleParameters(1, suggestedSize, suggestedSize, true);
                    pictureLoader.requestPhoto(item.card.getThumbnail(), c);
                }

                int likes = item.card.photoOfTheDayLikesCount;
                // Zero or negative counts hide the text with INVISIBLE, not GONE, so the cell
                // keeps its layout space.
                if (likes > 0) {
                    likesCount.setVisibility(View.VISIBLE);
                    likesCount.setText(Integer.toString(likes));
                } else {
                    likesCount.setVisibility(View.INVISIBLE);
                }
            }
            // Only positions 0, 1 and 2 have badge images; any other position would leave the
            // previous badge in place, which the three-item limit in setData rules out.
            if (this.position != position) {
                this.position = position;
                switch (position) {
                case 0:
                    place.setImageResource(R.drawable.one);
                    break;
                case 1:
                    place.setImageResource(R.drawable.two);
                    break;
                case 2:
                    place.setImageResource(R.drawable.three);
                    break;
                }
            }
        }

        public int getPosition() {
            return position;
        }
    }
}
