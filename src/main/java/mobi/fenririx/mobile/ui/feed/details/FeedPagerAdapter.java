/*
 * Backs the details pager with a list of FeedItemHelper objects, one per card, in page order. All
 * helpers share one PictureLoader created here, so cached pictures and load listeners span pages.
 * insertData puts a card at the front, addData appends, setData replaces the list and removeItem
 * drops one; each then notifies observers. Photo taps in any helper are forwarded to the
 * activity's listener with a null view.
 */
package mobi.fenririx.mobile.ui.feed.details;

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
import mobi.fenririx.valentine.R;

class FeedPagerAdapter extends ListAdapter {

	private List<FeedItemHelper> adapters;
	private final PictureLoader pictureLoader;
	private final Activity activity;
	private final View.OnClickListener onPhotoClickListener;
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {
		
		@Override
		public void onItemClick(Object item) {
			onPhotoClickListener.onClick(null);
		}
	};

	public FeedPagerAdapter(Activity context, View.OnClickListener onPhotoClickListener) {
		super(context);
		this.adapters = new ArrayList<FeedItemHelper>();
		this.activity = context;
		this.onPhotoClickListener = onPhotoClickListener;
		this.pictureLoader = new PictureLoader(context, 8, 1);
	}
	
	public void insertData(BCCard feedItem) {		
		FeedItemHelper adapter = new FeedItemHelper(activity, pictureLoader, feedItem, onItemClickListener);
		adapters.add(0, adapter);
		notifyDataSetChanged();
	}

	public void addData(List<BCCard> feedItems) {		
		for(BCCard feedItem : feedItems) {
			FeedItemHelper adapter = new FeedItemHelper(activity, pictureLoader, feedItem, onItemClickListener);
			adapters.add(adapter);
		}
		notifyDataSetChanged();
	}

	public void setData(List<BCCard> feedItems) {	
		adapters.clear();
		if (feedItems != null) {
			for (BCCard feedItem : feedItems) {
				FeedItemHelper adapter = new FeedItemHelper(activity, pictureLoader, feedItem, onItemClickListener);
				adapters.add(adapter);
			}
		}
		notifyDataSetChanged();
	}

	public void removeItem(int position) {
		// Out-of-range positions change nothing and only raise a debug assertion.
		if (position >= 0 && position < adapters.size()) {
			adapters.remove(position);
			notifyDataSetChanged();
		} else {
			AssertDebug.fail();
		}
	}

	/**
	 * Matches by photo URL, not by id, and cards with a null photo never match. Returns the first
	 * match, or 0 rather than -1 when nothing matches.
	 */
	public int getPosition(BCCard feedItem) {
		int pos = -1;
		for (FeedItemHelper helper : adapters) {
			pos++;
			BCCard card = helper.getItem();
			if (card.photo != null && card.photo.equals(feedItem.photo)) {
				return pos;
			}
		}
		return 0;
	}

	public Bitmap getItemBitmap(int position) {
		return adapters.get(position).getItemBitmap();
	}

	public int getCount() {
		return adapters != null ? adapters.size() : 0;
	}

	public Object getItem(int position) {
		ListItemAdapter adapter = getAdapter(position);
		return adapter == null ? null : ((FeedItemHelper)adapter).getItem();
	}

	/**
	 * Ids are positions, so they shift when cards are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public ListItemAdapter getAdapter(int position) {
		// Returns null past the end, which getItem turns into a null card; negative positions are
		// not checked.
		return position < adapters.size() ? adapters.get(position) : null;
	}

	@Override
	protected View createView(LayoutInflater layoutInflater, int position, ViewGroup group) {
		// Each page inflates the same full-screen item layout without a parent, leaving attachment
		// to the caller.
		return layoutInflater.inflate(R.layout.feed_fullscreen_item, null);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}
}
