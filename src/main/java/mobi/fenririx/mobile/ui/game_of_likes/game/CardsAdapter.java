/*
 * Backs a card list with one FeedItemAdapter per GameItem, plus an optional trailing load-more
 * row. All card adapters share one PictureLoader and the same click listener. setData and
 * setSingleItem replace the list, addData appends, insertData prepends and removeItem drops by
 * index, and each change calls notifyDataSetChanged. getCount adds one while the load-more flag is
 * set, and getItem and getAdapter treat any position past the real cards as that row.
 */
package mobi.fenririx.mobile.ui.game_of_likes.game;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListAdapter;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.common.list.OnItemClickListener;
import mobi.fenririx.mobile.ui.game_of_likes.GameItem;
import mobi.fenririx.valentine.R;

class CardsAdapter extends ListAdapter {
	private final Activity activity;
	private final PictureLoader pictureLoader;
	private final List<FeedItemAdapter> adapters = new ArrayList<FeedItemAdapter>();
	private FeedItemAdapter progressAdapter;
	private boolean showLoadMoreItem;
	/**
	 * Default listener ignores clicks and has no setter here, so every card adapter built by this
	 * class gets this no-op.
	 */
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(Object item) {
		}
	};

	public CardsAdapter(Activity context) {
		super(context);
		activity = context;
		// One loader for the whole list; each card adapter registers its own listener on it.
		pictureLoader = new PictureLoader(context, 8, 1);
	}

	public void setSingleItem(GameItem item) {
		adapters.clear();
		if (item != null) {
			FeedItemAdapter adapter = new FeedItemAdapter(activity,
					pictureLoader, item, onItemClickListener);
			adapters.add(adapter);
		}
		notifyDataSetChanged();
	}

	/**
	 * Appends without clearing; unlike setData, feedItems must not be null because it is iterated
	 * directly.
	 */
	public void addData(List<GameItem> feedItems) {
		for (GameItem item : feedItems) {
			FeedItemAdapter adapter = new FeedItemAdapter(activity,
					pictureLoader, item, onItemClickListener);
			adapters.add(adapter);
		}
		notifyDataSetChanged();
	}

	public void setData(List<GameItem> feedItems) {
		adapters.clear();
		if (feedItems != null) {
			for (GameItem item : feedItems) {
				FeedItemAdapter adapter = new FeedItemAdapter(activity,
						pictureLoader, item, onItemClickListener);
				adapters.add(adapter);
			}
		}
		notifyDataSetChanged();
	}

	public void removeItem(int index) {
		// An out-of-range index leaves the list unchanged and only trips the debug assertion.
		if (index >= 0 && index < adapters.size()) {
			adapters.remove(index);
			notifyDataSetChanged();
		} else {
			AssertDebug.fail();
		}
	}

	public void showLoadMoreItem(boolean show) {
		// Skips the refresh when the flag already has the requested value.
		if (show != showLoadMoreItem) {
			showLoadMoreItem = show;
			notifyDataSetChanged();
		}
	}

	public boolean hasShowLoadMoreItem() {
		return showLoadMoreItem;
	}

	public void insertData(GameItem item) {
		FeedItemAdapter adapter = new FeedItemAdapter(activity, pictureLoader,
				item, onItemClickListener);
		// Index 0 puts the new card first and shifts every existing position up by one.
		adapters.add(0, adapter);
		notifyDataSetChanged();
	}

	/**
	 * position must be a real card index, because the load-more row has no entry in adapters.
	 */
	public Bitmap getItemBitmap(int position) {
		return adapters.get(position).getItemBitmap();
	}

	@Override
	public int getCount() {
		int count = adapters != null ? adapters.size() : 0;
		// For example, 3 cards with load-more shown gives 4, and position 3 is the progress row.
		return count + (showLoadMoreItem ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the card count, which is the load-more row, yield null.
		return position < adapters.size() ? adapters.get(position).getItem()
				: null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift after insertData or removeItem.
		return position;
	}

	public String getItemPhotoPath(int position) {
		return adapters.get(position).getItemPhotoPath();
	}

	@Override
	protected ListItemAdapter getAdapter(int position) {
		if (position < adapters.size()) {
			return adapters.get(position);
		} else {
			// Built once and then reused; it has no loader, item or listener, only the LOAD_MORE
			// type.
			if (progressAdapter == null)
				progressAdapter = new FeedItemAdapter(activity, null, null,
						null, FeedItemAdapter.LOAD_MORE);
			return progressAdapter;
		}
	}

	@Override
	protected View createView(LayoutInflater layoutInflater, int adapterNumber,
			ViewGroup parent) {
		// Every adapter number gets the same layout; FeedItemAdapter changes the content according
		// to its type.
		return layoutInflater.inflate(R.layout.game_of_likes_item, null);
	}

	/**
	 * Collects the BCCard of each card in list order; the load-more row is not included.
	 */
	protected ArrayList<BCCard> getFeedItems() {
		ArrayList<BCCard> data = new ArrayList<BCCard>();
		for (FeedItemAdapter a : adapters) {
			data.add(a.getItem());
		}
		return data;
	}
}
