/*
 * Shows a list of BCCard rows, each wrapped in its own ProfileItemAdapter that shares one
 * PictureLoader, the click listener below and the picture size current at creation. insertData,
 * addData and setData build those row adapters and notify the list, and getAdapter hands a row's
 * adapter to the ListAdapter base for binding. setSelectMode switches every row adapter at once,
 * and getSelected gathers the cards whose adapter has selected set. A click opens
 * FeedDetailsActivity with the clicked card and a list built from getFeedItems.
 */
package mobi.fenririx.mobile.ui.feed;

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

class TaggedFeedItemsAdapter extends ListAdapter {

	/**
	 * One adapter per row, in display order, so an index here is the row's list position.
	 */
	private List<ProfileItemAdapter> adapters = new ArrayList<ProfileItemAdapter>();
	private final PictureLoader pictureLoader;
	private final Activity activity;

	private int size;

	public TaggedFeedItemsAdapter(Activity activity) {
		super(activity);
		this.activity = activity;
		pictureLoader = new PictureLoader(activity, 4 * 4, 1);
	}

	/**
	 * Only row adapters created after this call get the new size; existing ones keep the size they
	 * were built with, and the notify just redraws them.
	 */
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
		// Rows are reached through getAdapter, so callers of getItem always get null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an insertData call shifts the id of every existing row by one.
		return position;
	}

	@Override
	protected ListItemAdapter getAdapter(int position) {
		return adapters.get(position);
	}

	@Override
	protected View createView(LayoutInflater inflater, int position, ViewGroup parent) {
		return inflater.inflate(R.layout.gallery_photo_item, null);
	}

	public void insertData(BCCard row) {
		ProfileItemAdapter profileItemAdapter = new ProfileItemAdapter(pictureLoader, row, onItemClickListener, size);
		// Prepends, so the new card shows first and every older row moves down one position.
		adapters.add(0, profileItemAdapter);
		notifyDataSetChanged();
	}

	public void addData(List<BCCard> data) {
		// A null list changes nothing and sends no notification, unlike setData, which clears
		// first.
		if (data != null) {
			for (BCCard row : data) {
				ProfileItemAdapter profileItemAdapter = new ProfileItemAdapter(pictureLoader, row, onItemClickListener,
						size);
				adapters.add(profileItemAdapter);
			}
			notifyDataSetChanged();
		}
	}

	public void setData(List<BCCard> data) {
		adapters.clear();
		if (data != null) {
			for (BCCard row : data) {
				ProfileItemAdapter profileItemAdapter = new ProfileItemAdapter(pictureLoader, row, onItemClickListener,
						size);
				adapters.add(profileItemAdapter);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Rebuilt on every call from the row adapters, in display order.
	 */
	protected ArrayList<BCCard> getFeedItems() {
		ArrayList<BCCard> result = new ArrayList<BCCard>();
		for (ProfileItemAdapter profileItemAdapter : adapters) {
			result.add(profileItemAdapter.getItem());
		}
		return result;
	}

	public void setSelectMode(boolean selectMode) {
		for (ProfileItemAdapter profileItemAdapter : adapters) {
			profileItemAdapter.setSelectMode(selectMode);
		}
		notifyDataSetChanged();
	}

	public ArrayList<BCCard> getSelected() {
		ArrayList<BCCard> result = new ArrayList<BCCard>();
		for (ProfileItemAdapter profileItemAdapter : adapters) {
			// Reads each row adapter's selected flag directly; rows never put into select mode
			// keep whatever flag they have.
			if (profileItemAdapter.selected) {
				result.add(profileItemAdapter.getItem());
			}
		}
		return result;
	}

	/**
	 * Listener for clicks on photos
	 */
	public static interface OnItemClickListener {
		public void onItemClick(BCCard row, String filePath);
	}

	/**
	 * Shared by every row adapter created here, so all rows open details through this one path.
	 */
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(BCCard row, String filePath) {
			FlurryAgent.logEvent("BC profile photo open");
			Intent intent = new Intent(activity, FeedDetailsActivity.class);
			// The file path extra is only added when the row supplied one.
			if (filePath != null)
				intent.putExtra("file_path", filePath);
			intent.putExtra("feed_item", (Parcelable) row);
			// Sends the full display-order card list, trimmed by FeedDetailsActivity.limitItems
			// around the clicked card.
			intent.putExtra("feed_items", FeedDetailsActivity.limitItems(getFeedItems(), row));
			// The result goes to the activity's onActivityResult, not to this adapter.
			activity.startActivityForResult(intent, MainActivity.REQUEST_CODE_ITEM_FULLSCREEN);
			// Runs right after the start call so the new activity slides in while this one fades.
			activity.overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
		}
	};

}
