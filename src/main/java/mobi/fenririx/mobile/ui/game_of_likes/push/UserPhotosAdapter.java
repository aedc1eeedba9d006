/*
 * A list adapter that turns a list of BCCards into one ItemAdapter each and lets the ListAdapter
 * base class bind rows through getAdapter. setData builds the item adapters from the current
 * picture loader, click listener and estimated size. The listener and the size must therefore be
 * set before setData to reach the items. Every row inflates the same item layout, and its id is
 * its position.
 */
package mobi.fenririx.mobile.ui.game_of_likes.push;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListAdapter;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.valentine.R;

class UserPhotosAdapter extends ListAdapter {
    private final PictureLoader pictureLoader;
    private int size;
    private OnItemClickListener onItemClickListener;
    /**
     * One item adapter per card, in the order the cards were given; only setData rebuilds it.
     */
    private List<ItemAdapter> adapters = new ArrayList<ItemAdapter>();
    
    public static interface OnItemClickListener {
        /**
         * The segment treats a null card as a request to open the camera.
         */
        void onItemClick(BCCard feedItem, String filePath);
    }

    public UserPhotosAdapter(Activity activity) {
        super(activity);
        pictureLoader = PictureLoader.defaultFromActivity(activity);
    }
    
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
    
    public void setEstimatedPictureSize(int size) {
        this.size = size;
        // This only notifies the list; item adapters already built keep the size they had when
        // setData ran.
        notifyDataSetChanged();
    }
    
    public void setData(List<BCCard> feedItems){
        adapters.clear();
        // A null list clears the adapter to zero rows.
        if(feedItems != null) {
            for (BCCard bcCard : feedItems) {
                ItemAdapter adapter = new ItemAdapter(pictureLoader, bcCard, onItemClickListener, size);
                adapters.add(adapter);
            }
        }
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return adapters != null ? adapters.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Rows are reached through getAdapter, not through getItem.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected ListItemAdapter getAdapter(int position) {
        return adapters.get(position);
    }

    @Override
    protected View createView(LayoutInflater inflater, int position, ViewGroup parent) {
        return inflater.inflate(R.layout.game_select_photo_to_push_list_item, parent, false);
    }

    /**
     * Collects each item adapter's card into a new list, in display order.
     */
    protected ArrayList<BCCard> getFeedItems() {
        ArrayList<BCCard> res = new ArrayList<BCCard>();
        for (ItemAdapter adapter : adapters) {
            res.add(adapter.getItem());
        }
        return res;
    }
}
