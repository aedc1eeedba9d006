/*
 * Binds one game card to a list row, showing the card's photo through the shared PictureLoader or,
 * for the LOAD_MORE type, only a spinner. The constructor registers a loader listener, works out
 * the photo's file path and prepares a LoadFeedPictureTask sized to the screen. On each update the
 * picture is read from the loader and requested with that task if absent. When the loader reports
 * this card's photo or actor picture, the row is redrawn. When the last view detaches, both
 * requests are cancelled.
 */
package mobi.fenririx.mobile.ui.game_of_likes.game;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.common.list.OnItemClickListener;
import mobi.fenririx.mobile.ui.game_of_likes.GameItem;
import mobi.fenririx.valentine.R;

class FeedItemAdapter extends ListItemAdapter {
	/**
	 * Row types: a card picture, or the trailing load-more spinner.
	 */
	public static final int PICTURE = 0;
	public static final int LOAD_MORE = 1;
	private final GameItem gameItem;
	private final BCCard feedItem;
	private final LoadFeedPictureTask loadPictureCallable;
	private final PictureLoader pictureLoader;
	private final String photoFilePath;
	private final int type;
	private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
		@Override
		public void onPictureLoaded(String path, Bitmap result) {
			// Redraws only for paths that belong to this card, its photo or its actor picture.
			if (path.equals(feedItem.photo))
				updateViews();
			else
				if (path.equals(feedItem.actor.pic))
					updateViews();
		}
	};

	public FeedItemAdapter(Activity activity, PictureLoader pictureLoader,
			GameItem item, OnItemClickListener onItemClickListener) {
		this(activity, pictureLoader, item, onItemClickListener, PICTURE);
	}

	public FeedItemAdapter(Activity activity, PictureLoader pictureLoader,
			GameItem item, OnItemClickListener onItemClickListener, int type) {
		super();

		this.type = type;
		gameItem = item;
		feedItem = gameItem != null ? gameItem.feedItem : null;
		this.pictureLoader = pictureLoader;
		// The loader is null only for the load-more adapter, which never registers a listener.
		if (this.pictureLoader != null)
			this.pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);

		// Remote photos map to a cache file named from the URL's hashCode; a hash of 12345 gives
		// img12345.jpg under the feed pictures folder. Any other photo value is used as a local
		// path unchanged.
		if (feedItem != null && feedItem.photo.startsWith("http")) {
			String pictureURLHash = "img" + feedItem.photo.hashCode();
			photoFilePath = FileDir.cache() + "/facebook/pictures/feed/"
					+ pictureURLHash + ".jpg";
		} else
			if (feedItem != null)
				photoFilePath = feedItem.photo;
			else
				photoFilePath = null;

		DisplayMetrics displayMetrics = activity.getResources()
				.getDisplayMetrics();
		// Both bounds come from the screen width, so a 1080-pixel-wide screen gives a 1080 by 1080
		// limit.
		int maxHeight = Math.round(displayMetrics.widthPixels);
		int maxWidth = Math.round(displayMetrics.widthPixels);

		// Only card rows get a task; the load-more adapter keeps it null.
		if (feedItem != null)
			loadPictureCallable = new LoadFeedPictureTask(feedItem.photo,
					photoFilePath, maxWidth, maxHeight);
		else
			loadPictureCallable = null;
	}

	public BCCard getItem() {
		return feedItem;
	}

	public String getItemPhotoPath() {
		return photoFilePath;
	}

	public Bitmap getItemBitmap() {
		Bitmap result = null;
		// Only picture rows have a bitmap; other types return null after the debug assertion.
		if (type == PICTURE)
			result = pictureLoader.getPicture(feedItem.photo);
		else
			AssertDebug.fail();
		return result;
	}

	public String getTitle() {
		String title = null;
		if (type == PICTURE)
			title = feedItem.actor.name;
		else
			AssertDebug.fail();

		return title;
	}

	public String getLikesCount() {
		String count = null;
		// Formats likesCount as decimal text, so 42 becomes "42".
		if (type == PICTURE)
			count = Integer.toString(feedItem.likesCount);
		else
			AssertDebug.fail();
		return count;
	}

	/**
	 * Holds the row's child views so that their lookup by id happens once per view.
	 */
	private static class ViewHolder {
		public final View progress;
		public final ImageView photo;

		public ViewHolder(View view) {
			progress = view.findViewById(R.id.progress);
			photo = (ImageView) view.findViewById(R.id.image);
		}
	}

	@Override
	protected void onViewUpdate(View view) {
		final ViewHolder viewHolder = (ViewHolder) ViewTags.getTag(view,
				R.id.viewHolder);
		if (type == PICTURE) {
			Bitmap bitmap;

			bitmap = pictureLoader.getPicture(feedItem.photo);

			// Requests a load only when the photo is known and not yet available; the listener
			// then redraws the row.
			if (feedItem.photo != null && bitmap == null) {
				pictureLoader
						.requestPhoto(feedItem.photo, loadPictureCallable);
			}

			if (bitmap != null)
				viewHolder.photo.setImageBitmap(bitmap);
			else
				viewHolder.photo.setImageResource(R.color.loadingPicture_backgroundColor);

			// Hides the spinner when there is no photo or the photo has loaded, and shows it while
			// a load is pending.
			viewHolder.progress
					.setVisibility(feedItem.photo == null || feedItem.photo != null
							&& bitmap != null ? View.INVISIBLE : View.VISIBLE);
		} else {
			// The load-more row shows no image, only the spinner.
			viewHolder.photo.setImageBitmap(null);
			viewHolder.progress.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onViewAttached(View view) {
		final ViewHolder viewHolder = (ViewHolder) ViewTags.getTag(view,
				R.id.viewHolder);

		// Creates the holder once per view and stores it in the view's tags, where onViewUpdate
		// reads it back.
		if (viewHolder == null) {
			ViewHolder holder = new ViewHolder(view);
			ViewTags.setTag(view, R.id.viewHolder, holder);
		}
	}

	@Override
	protected void onLastViewDeattached() {
		// Card rows cancel the requests for both the photo and the actor picture.
		if (pictureLoader != null) {
			pictureLoader.cancelRequest(feedItem.photo);
			pictureLoader.cancelRequest(feedItem.actor.pic);
		}
	}
}
