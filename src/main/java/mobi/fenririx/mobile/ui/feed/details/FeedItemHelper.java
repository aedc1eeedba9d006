/*
 * Manages one pager page for a single feed card. It works out where the card's picture is cached,
 * asks the shared PictureLoader for it, and shows a progress indicator until the picture arrives.
 * A listener registered on the loader refreshes the page when this card's photo or actor picture
 * finishes loading. A tap on the photo passes the card and its file path to the click listener,
 * and pending requests are cancelled when the last view is detached.
 */
package mobi.fenririx.mobile.ui.feed.details;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.common.list.OnItemClickListener;
import mobi.fenririx.mobile.ui.feed.FeedItemData;
import mobi.fenririx.mobile.ui.feed.LoadFeedPictureTask;
import mobi.fenririx.valentine.R;

class FeedItemHelper extends ListItemAdapter {

	/**
	 * Stored in the view's tags so the child lookups happen once per view.
	 */
	private static class ViewHolder {
		public final ImageView photo;
		public final View progress;

		public ViewHolder(View view) {
			photo = (ImageView) view.findViewById(R.id.image);
			progress = view.findViewById(R.id.progress);
		}
	}
	
	private final BCCard feedItem;
	private final PictureLoader pictureLoader;
	private final LoadFeedPictureTask loadPictureCallable;
	private final String photoFilePath;
	private final OnItemClickListener onItemClickListener;

	/**
	 * Every page shares the loader, so only this card's photo or actor URL triggers a refresh.
	 */
	private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {

		@Override
		public void onPictureLoaded(String url, Bitmap bitmap) {
			if (url.equals(feedItem.photo)) {
				updateViews();
			} else if (feedItem.actor != null && url.equals(feedItem.actor.pic)) {
				updateViews();
			}
		}
	};
	
	public FeedItemHelper(Activity activity, PictureLoader pictureLoader, BCCard feedItem, OnItemClickListener onItemClickListener) {
		this.feedItem = feedItem;
		this.pictureLoader = pictureLoader;
		this.onItemClickListener = onItemClickListener;

		pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);

		// A remote photo maps to a cache file named from its URL hash; any other value is used as
		// the path directly.
		if (feedItem.photo != null && feedItem.photo.startsWith("http")) {
			String pictureURLHash = "img" + feedItem.photo.hashCode();
			photoFilePath = FileDir.cache() + "/facebook/pictures/feed/" + pictureURLHash + ".jpg";			
		} else {
			this.photoFilePath = feedItem.photo;
		}
		
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		// The full screen size bounds the decoded picture.
		int maxHeight = Math.round(displayMetrics.heightPixels);
		int maxWidth = Math.round(displayMetrics.widthPixels);

		loadPictureCallable = new LoadFeedPictureTask(
				feedItem.photo,
				photoFilePath,				
				maxWidth, maxHeight,
				LoadFeedPictureTask.OPTIMIZE_FOR_CENTER_INSIDE);
	}
	
	public Bitmap getItemBitmap() {
		return pictureLoader.getPicture(feedItem.photo);
	}
	
	public BCCard getItem() {
		return feedItem;
	}
	
	public String getTitle() {
		return feedItem.actor != null ? feedItem.actor.name : null;
	}
	
	public String getLikesCount() {
		return Integer.toString(feedItem.likesCount);
	}

	
	@Override
	protected void onViewUpdate(View view) {
		ViewHolder viewHolder = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);

		// A null bitmap clears the image while the request is pending.
		Bitmap full = pictureLoader.getPicture(feedItem.photo);
		
		// A card without a photo makes no request, and the progress indicator stays hidden.
		if (feedItem.photo != null && full == null) {
			pictureLoader.requestPhoto(feedItem.photo, loadPictureCallable);
			viewHolder.progress.setVisibility(View.VISIBLE);
		} else {
			viewHolder.progress.setVisibility(View.INVISIBLE);
		}
				
		viewHolder.photo.setImageBitmap(full);
	}

	@Override
	protected void onViewAttached(View view) {
		ViewHolder viewHolder = (ViewHolder)ViewTags.getTag(view, R.id.viewHolder);
		// Recycled views keep their holder, so it is created only once per view.
		if (viewHolder == null) {
			viewHolder = new ViewHolder(view);
			ViewTags.setTag(view, R.id.viewHolder, viewHolder);
		}
		viewHolder.photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The item data is built at click time from the card and its precomputed path.
				FeedItemData itemData = createItemData(feedItem, photoFilePath);
				onItemClickListener.onItemClick(itemData);
			}
		});
	}

	@Override
	protected void onLastViewDeattached() {
		// Both the photo request and the actor picture request are dropped once nothing displays
		// this card.
		pictureLoader.cancelRequest(feedItem.photo);
		pictureLoader.cancelRequest(feedItem.actor != null ? feedItem.actor.pic : null);
	}
	
	private static FeedItemData createItemData(BCCard fi, String filePath) {
		FeedItemData itemData = new FeedItemData();
		itemData.feedItem = fi;
		itemData.filePath = filePath;
		return itemData;
	}
}
