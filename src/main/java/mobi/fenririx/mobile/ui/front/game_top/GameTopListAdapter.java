/*
 * Feeds a list view with rows that each show a game item's thumbnail and, when the data is
 * refreshed, swap from the previous thumbnail to the new one with a staggered animation. setData
 * and updateItem change the held GameTopListItem rows and then notify the list. getView reuses row
 * views and keeps an ItemAdapter tagged on each row, which binds the row's item and position. A
 * tap on a row's image reaches the outer listener through a proxy that reports this adapter and
 * the row's stored position. The thumbnail cell size is estimated once from the display metrics in
 * the constructor and passed into every row item.
 */
package mobi.fenririx.mobile.ui.front.game_top;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;
import mobi.fenririx.mobile.ui.game_of_likes.GameItem;
import mobi.fenririx.valentine.R;

public class GameTopListAdapter extends BaseAdapter {
    public interface OnItemClickListener {
        public void onItemClick(BaseAdapter adapter, int position);
    }

    private final LayoutInflater layoutInflater;
    private final PictureLoader pictureLoader;
    private final ArrayList<GameTopListItem> items = new ArrayList<GameTopListItem>();
    private final Context context;
    private final OnItemClickListener onItemClickListener;
    /**
     * Turns a click on a row's ItemAdapter into a position on this adapter; the position is the
     * one getView last stored, so it follows view recycling.
     */
    private final ItemAdapter.OnViewClickListener onItemClickListenerProxy = new ItemAdapter.OnViewClickListener() {
        @Override
        public void onClick(ItemAdapter adapter) {
            onItemClickListener.onItemClick(GameTopListAdapter.this, adapter.getPosition());
        }
    };
    private final int suggestedSize;

    public GameTopListAdapter(Activity activity, OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        this.layoutInflater = LayoutInflater.from(activity);
        this.pictureLoader = PictureLoader.defaultFromActivity(activity);
        // The application context, not the activity, is kept and handed to each row item.
        this.context = activity.getApplicationContext();

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Every GameTopListItem uses this estimate as both the width and height target when
        // scaling thumbnails.
        int suggestedSize = ThreeColumnsAdapter.estimateCellSize(displayMetrics);
        this.suggestedSize = suggestedSize;
    }

    /**
     * The first call with an empty list fills it. Later calls replace rows by position, pairing
     * each new item with the one now shown so the row can animate; the rows then grow or shrink to
     * the new list, so that they stay in step with the model's items.
     */
    public void setData(List<GameItem> itemsNew) {
        // First fill: rows are built with no old item, so their constructor sets showNewItem and
        // they appear without a transition.
        if (items.size() <= 0) {
            for (GameItem item : itemsNew) {
                GameTopListItem listItem = new GameTopListItem(context, item, null, suggestedSize);
                items.add(listItem);
            }
        }
        else {
            long animationStartTime = AnimationUtils.currentAnimationTimeMillis();
            for (int i = 0; i < items.size() && i < itemsNew.size(); i++) {
                GameTopListItem listItem = items.get(i);
                GameItem newItem = itemsNew.get(i);
                // The new row's old item is the item the existing row was showing, so row i
                // animates from what it displayed to itemsNew[i].
                GameTopListItem listItemNew = new GameTopListItem(context, newItem, listItem.getGameItemNew(), suggestedSize);
                // Staggers the rows: row 0 starts now, row 1 200 ms later and row 3 600 ms later.
                listItemNew.animationStartTime = animationStartTime + i * 200;
                listItemNew.showTransitionAnimation = true;
                items.set(i, listItemNew);

                // The thumbnail is unchanged, so the row shows the new image directly and skips
                // the transition.
                if (newItem.feedItem.getThumbnail().equals(listItem.getGameItemNew().feedItem.getThumbnail())) {
                    listItemNew.showTransitionAnimation = false;
                    listItemNew.showNewItem = true;
                }
            }
            // Rows past the old length have nothing to animate from, so they are built without an
            // old item.
            for (int i = items.size(); i < itemsNew.size(); i++) {
                items.add(new GameTopListItem(context, itemsNew.get(i), null, suggestedSize));
            }
            // Trailing rows are dropped until the row count matches the new list.
            while (items.size() > itemsNew.size()) {
                items.remove(items.size() - 1);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Replaces only the row's current game item in place, without building a new row, so no
     * transition is set up; the row is redrawn through the notify.
     */
    public void updateItem(int index, GameItem item) {
        GameTopListItem listItem = items.get(index);
        listItem.setGameItemNew(item);

        notifyDataSetChanged();
    }

    /**
     * Returns the live list held by this adapter.
     */
    public ArrayList<GameTopListItem> getItems() {
        return items;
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
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow an item when setData reorders rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ItemAdapter itemAdapter;

        // A freshly inflated row gets its own ItemAdapter stored under a view tag; a recycled row
        // reuses the one already tagged on it.
        if (convertView == null) {
            rowView = layoutInflater.inflate(R.layout.game_top_item, parent, false);
            itemAdapter = new ItemAdapter(rowView, pictureLoader, onItemClickListenerProxy);
            ViewTags.setTag(rowView, R.id.adapterSocket, itemAdapter);
        }
        else {
            rowView = convertView;
            itemAdapter = (ItemAdapter)ViewTags.getTag(rowView, R.id.adapterSocket);
        }

        GameTopListItem item = items.get(position);
        itemAdapter.setItem(item);
        itemAdapter.setPosition(position);

        return rowView;
    }
}
