/*
 * Grid adapter for a profile's photos that wraps each BCCard in its own ProfileItemAdapter. The
 * base ListAdapter builds rows from those adapters. setData replaces the list and addData appends
 * to it, and both pass on the current estimated picture size. A click opens the full-screen
 * details activity with the clicked card and a list derived from every card in the grid.
 */
package mobi.fenririx.mobile.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListAdapter;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.feed.details.FeedDetailsActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.valentine.R;

/**
 * List adapter is used to list photos on profile segment
 */
class UserPhotosGridAdapter extends ListAdapter {

	private final PictureLoader pictureLoader;
	private final Activity activity;

	/**
	 * Picture size handed to each ProfileItemAdapter when it is made; a later change reaches only
	 * adapters built afterward.
	 */
	private int size;

	private List<ProfileItemAdapter> adapters = new ArrayList<ProfileItemAdapter>();

	public UserPhotosGridAdapter(Activity activity) {
		super(activity);

		this.activity = activity;
		pictureLoader = PictureLoader.defaultFromActivity(activity);
	}

	public void setEstimatedPictureSize(int size) {
		this.size = size;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return adapters != null ? adapters.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Rows are drawn through getAdapter, so no item object is returned here; the id is just
		// the position.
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
	protected View createView(LayoutInflater layoutInflater, int position, ViewGroup parent) {
		return layoutInflater.inflate(R.layout.profile_grid_item, null);
	}

	private OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(BCCard feedItem, String filePath) {
			FlurryAgent.logEvent("BC profile photo open");

			Intent intent = new Intent(activity, FeedDetailsActivity.class);
			if (filePath != null) {
				intent.putExtra("file_path", filePath);
			}
			intent.putExtra("feed_item", (Parcelable) feedItem);

			// getFeedItems builds a new list of every card, and FeedDetailsActivity.limitItems
			// reduces it around the clicked card before it goes in the intent.
			intent.putExtra("feed_items", FeedDetailsActivity.limitItems(getFeedItems(), feedItem));
			// Started through the owning activity with MainActivity's full-screen request code, so
			// that activity receives the result.
			activity.startActivityForResult(intent, MainActivity.REQUEST_CODE_ITEM_FULLSCREEN);
			activity.overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
		}
	};

	public interface OnItemClickListener {
		public void onItemClick(BCCard feedItem, String filePath);
	}

	public void addData(List<BCCard> feedItems) {
		if (feedItems != null) {
			for (BCCard item : feedItems) {
				ProfileItemAdapter adapter = new ProfileItemAdapter(pictureLoader, item, onItemClickListener, size);
				adapters.add(adapter);
			}
			// A null list adds nothing and sends no change notice, whereas setData with null still
			// clears the grid.
			notifyDataSetChanged();
		}
	}

	public void setData(List<BCCard> feedItems) {
		adapters.clear();
		if (feedItems != null) {
			for (BCCard item : feedItems) {
				ProfileItemAdapter adapter = new ProfileItemAdapter(pictureLoader, item, onItemClickListener, size);
				adapters.add(adapter);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns a fresh copy each call, in grid order; changing it does not change the grid.
	 */
	protected ArrayList<BCCard> getFeedItems() {
		ArrayList<BCCard> list = new ArrayList<BCCard>();
		for (ProfileItemAdapter profileItemAdapter : adapters) {
			list.add(profileItemAdapter.getItem());
		}
		return list;
	}
}
