/*
 * Backs the feed list with one FeedItemAdapter per BCCard, and all of them share a single
 * PictureLoader. The base ListAdapter asks getAdapter for the per-row binder and createView for
 * new rows, which are inflated with a square photo sized to the screen width. Each item adapter
 * keeps the listener references it was given when built, so setOnShareItemClickListener and
 * setOnMenuClickListener must be called before addData or setData. The LikeUpdated handler keeps
 * matching cards' like state in sync with changes reported through UpdateCardManager.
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

import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.UpdateCardManager;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.common.list.OnItemClickListener;
import mobi.fenririx.mobile.ui.common.widget.ThreeTagsView;
import mobi.fenririx.mobile.ui.feed.details.FeedDetailsActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.valentine.R;

class FeedListAdapter extends mobi.fenririx.mobile.ui.common.list.ListAdapter {
	private final List<FeedItemAdapter>	adapters = new ArrayList<FeedItemAdapter>();
	private final Activity activity;
	private final PictureLoader pictureLoader;
	/**
	 * Screen width in pixels, used as both the width and the height of each row's photo view.
	 */
	private final int size;
	private OnItemClickListener onShareItemClickListener;
	private OnItemClickListener onMenuClickListener;

	public FeedListAdapter(Activity activity) {
		super(activity);
		this.activity = activity;
		this.pictureLoader = new PictureLoader(activity, 8, 1);

		this.size = this.activity.getResources().getDisplayMetrics().widthPixels;
	}

	public void setOnShareItemClickListener(OnItemClickListener onShareListItemClickListener) {
		this.onShareItemClickListener = onShareListItemClickListener;
	}

	public void setOnMenuClickListener(OnItemClickListener onMenuClickListener) {
		this.onMenuClickListener = onMenuClickListener;
	}

	/**
	 * Appends one adapter per card after the existing ones. Unlike setData, it iterates the list
	 * directly, so it needs a non-null list.
	 */
	public void addData(List<BCCard> data) {
		for (BCCard entry : data) {
			FeedItemAdapter adapter = new FeedItemAdapter(activity, this.pictureLoader, entry, this.onItemClickListener, this.onShareItemClickListener, this.onMenuClickListener);
			this.adapters.add(adapter);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces the whole list. A null list leaves the feed empty and still notifies the view.
	 */
	public void setData(List<BCCard> data) {
		this.adapters.clear();
		if (data != null) {
			for (BCCard entry : data) {
				FeedItemAdapter adapter = new FeedItemAdapter(activity, this.pictureLoader, entry, this.onItemClickListener, this.onShareItemClickListener, this.onMenuClickListener);
				this.adapters.add(adapter);
			}			
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return this.adapters != null ? this.adapters.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected ListItemAdapter getAdapter(int position) {
		return this.adapters.get(position);
	}

	@Override
	protected View createView(LayoutInflater inflater, int position, ViewGroup parent) {
		// The photo view's size is fixed here to size×size, so every row keeps a square photo
		// before any bitmap has loaded.
		View view = inflater.inflate(R.layout.feed_item, null);

		View imageView = view.findViewById(R.id.itemPhoto);
		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		layoutParams.width = this.size;
		layoutParams.height = this.size;
		imageView.setLayoutParams(layoutParams);

		ThreeTagsView tagsView = (ThreeTagsView)view.findViewById(R.id.tagsGroup);
		// Opaque black in ARGB for the tag text.
		tagsView.setTextColor(0xFF000000);

		return view;
	}

	/**
	 * Opens the details screen for the tapped card. It also passes the current feed, as trimmed by
	 * FeedDetailsActivity.limitItems around that card, and includes the file path only when one
	 * was resolved.
	 */
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(Object item) {
			FlurryAgent.logEvent("Feed photo open");

			FeedItemData data = (FeedItemData)item;
			BCCard feedItem = data.feedItem;
			String filePath = data.filePath;
			Intent intent = new Intent(activity, FeedDetailsActivity.class);
			if (filePath != null) {
				intent.putExtra("file_path", filePath);
			}
			intent.putExtra("feed_item", (Parcelable) feedItem);
			intent.putExtra("feed_items", FeedDetailsActivity.limitItems(getFeedItems(), feedItem));
			activity.startActivityForResult(intent, MainActivity.REQUEST_CODE_ITEM_FULLSCREEN);
			activity.overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
		}
	};

	/**
	 * Cards are matched by id. setLike is called only when the reported value differs from the
	 * card's current state, so a like the user just made here is not applied twice.
	 */
	private final Handler<UpdateCardManager.LikeUpdated> likeUpdatedHandler = new Handler<UpdateCardManager.LikeUpdated>(UpdateCardManager.LikeUpdated.class) {
		@Override
		protected void handle(UpdateCardManager.LikeUpdated message) {
			for (FeedItemAdapter adapter : adapters) {
				BCCard feedItem = adapter.getItem();
				if (feedItem.id.equals(message.cardId)) {
					if (feedItem.userLike != message.newLikeValue) {
						adapter.setLike(message.newLikeValue, message.newLikeCount);
					}
				}
			}
		}
	};

	/**
	 * Builds a new list of the cards in display order, so changes to it do not affect the
	 * adapters.
	 */
	protected ArrayList<BCCard> getFeedItems() {
		ArrayList<BCCard> items = new ArrayList<BCCard>();
		for (FeedItemAdapter adapter : this.adapters) {
			items.add(adapter.getItem());
		}
		return items;
	}
}
