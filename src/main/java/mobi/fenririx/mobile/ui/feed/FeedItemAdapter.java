/*
 * Binds one feed card (a BCCard) to its list row views and handles taps, double-tap likes and
 * clicks on the share, menu and author controls. The constructor works out where the photo and
 * avatar are cached and registers with the shared PictureLoader. onViewUpdate then draws from
 * cached bitmaps or requests the missing ones, and the loaded-picture callback redraws the rows.
 * Likes change the card in place, repaint every attached view and hand the pre-change copy to
 * UpdateCardManager. A Facebook login first passes through the skip-timeline and
 * publish-permission dialogs.
 */
package mobi.fenririx.mobile.ui.feed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.ui.CircleDrawable;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.UpdateCardManager;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.common.list.OnItemClickListener;
import mobi.fenririx.mobile.ui.common.widget.AutoFitTextView;
import mobi.fenririx.mobile.ui.common.widget.ThreeTagsView;
import mobi.fenririx.mobile.ui.profile.ProfileActivity;
import mobi.fenririx.valentine.R;

class FeedItemAdapter extends ListItemAdapter {
	private final Resources resources;
	/**
	 * Held weakly so the adapter does not keep a closed activity alive; every use checks get() for
	 * null first.
	 */
	private final WeakReference<Activity> activityRef;
	private final BCCard feedItem;
	private final PictureLoader pictureLoader;
	private final OnItemClickListener onItemClickListener;
	private final OnItemClickListener onShareClickListener;
	private final OnItemClickListener onMenuClickListener;
	private final LoadFeedPictureTask loadPictureCallable;
	private final GestureDetector	gestureDetector;
	private final String		photoFilePath;
	/**
	 * Stays null when the card has no actor picture; onViewUpdate only requests the avatar when
	 * the picture id is non-null, so the null task is never handed to the loader.
	 */
	private LoadFeedPictureTask loadAvatarCallable;
	private final String		avatarFilePath;

	public FeedItemAdapter(Activity activity,
			PictureLoader pictureLoader,
			BCCard feedItem,
			OnItemClickListener onItemClickListener,
			OnItemClickListener onShareClickListener,
			OnItemClickListener onMenuClickListener) {
		this.resources = activity.getResources();
		this.activityRef = new WeakReference<Activity>(activity);
		this.feedItem = feedItem;
		this.pictureLoader = pictureLoader;
		this.onItemClickListener = onItemClickListener;
		this.onShareClickListener = onShareClickListener;
		this.onMenuClickListener = onMenuClickListener;

		// The loader is shared by all cards, so this listener is called for every loaded picture
		// and filters by id itself.
		this.pictureLoader.addOnPictureLoadedListener(this.onPictureLoadedListener);

		// Remote photos get a cache file named after the URL's hashCode, e.g. a hash of -12345
		// gives ".../feed/img-12345.jpg". Any other value, including null, is used as the file
		// path as it stands.
		if (this.feedItem.photo != null && this.feedItem.photo.startsWith("http")) {
			String pictureURLHash = "img" + this.feedItem.photo.hashCode();
			this.photoFilePath = FileDir.cache() + "/facebook/pictures/feed/" + pictureURLHash + ".jpg";
		} else {
			this.photoFilePath = this.feedItem.photo;
		}

		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		// Both dimensions come from the screen width, so the photo is decoded for a square as wide
		// as the screen, matching the square photo view that FeedListAdapter lays out.
		int height = Math.round(displayMetrics.widthPixels);
		int width = Math.round(displayMetrics.widthPixels);

		this.loadPictureCallable = new LoadFeedPictureTask(this.feedItem.photo, this.photoFilePath, width, height, LoadFeedPictureTask.OPTIMIZE_FOR_CENTER_INSIDE);

		if (this.feedItem.actor != null && this.feedItem.actor.pic != null) {
			String avatarURLHash = "img" + this.feedItem.actor.pic.hashCode();
			this.avatarFilePath = FileDir.cache() + "/facebook/pictures/feed/" + avatarURLHash + ".jpg";
			this.loadAvatarCallable = new LoadFeedPictureTask(this.feedItem.actor.pic, this.avatarFilePath, 100, 100);
		} else {
			this.avatarFilePath = null;
			Log.d("!");
		}

		this.gestureDetector = new GestureDetector(activity, gestureListener);
	}
	
	/**
	 * Applies a like state reported from elsewhere. Nothing is repainted when the state already
	 * matches, so a card liked here is not redrawn again when the same change is echoed back.
	 */
	public void setLike(boolean val, int likesCount) {
		if (this.feedItem.userLike != val) {
			this.feedItem.userLike = val;
			this.feedItem.likesCount = likesCount;
			for (View view : getViews()) {
				updateLike(view);
			}			
		}		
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

	/**
	 * Runs for each bound view. It draws what the loader already holds and queues the missing
	 * pictures; onPictureLoadedListener later calls updateViews to redraw with them.
	 */
	@Override
	protected void onViewUpdate(View view) {
		ViewHolder holder = (ViewHolder)ViewTags.getTag(view, R.id.viewHolder);

		holder.userName.setText(getTitle());

		Bitmap pictureBitmap = pictureLoader.getPicture(feedItem.photo);
		if (feedItem.photo != null && pictureBitmap == null) {
			pictureLoader.requestPhoto(feedItem.photo, loadPictureCallable);
		}
		// The spinner shows only while a photo id exists and its bitmap is not cached yet. With no
		// photo at all, the row shows the placeholder colour without a spinner.
		holder.progress.setVisibility(feedItem.photo != null && (feedItem.photo == null || pictureBitmap == null) ? View.VISIBLE : View.INVISIBLE);

		if (pictureBitmap != null) {
			holder.photo.setImageBitmap(pictureBitmap);
		} else {
			holder.photo.setImageResource(R.color.loadingPicture_backgroundColor);
		}

		String avatarPic = feedItem.actor != null ? feedItem.actor.pic : null;
		Bitmap avatarBitmap = pictureLoader.getPicture(avatarPic);
		if (avatarPic != null && avatarBitmap == null) {
			pictureLoader.requestPhoto(avatarPic, loadAvatarCallable);
		}

		if (avatarBitmap != null) {
			Drawable drawable = new CircleDrawable(avatarBitmap);
			holder.avatar.setImageDrawable(drawable);
		} else {
			holder.avatar.setImageDrawable(null);
		}

		updateLike(view);

		holder.tagsGroup.setTags(feedItem.tags);
	}

	/**
	 * A recycled view may already carry a holder, so it is created only once per view. The
	 * listeners are set on every attach so that taps reach this card's adapter and not the one
	 * that last used the view.
	 */
	@Override
	protected void onViewAttached(View view) {
		ViewHolder holder = (ViewHolder)ViewTags.getTag(view, R.id.viewHolder);

		if (holder == null) {
			holder = new ViewHolder(view);
			ViewTags.setTag(view, R.id.viewHolder, holder);
		}

		// Row-level taps go through the gesture detector so that single taps (open) and double
		// taps (like) can be told apart.
		view.setOnTouchListener(onViewTouchListener);

		holder.userLikeIcon.setOnClickListener(onLikeClick);
		holder.likesCount.setOnClickListener(onLikeClick);
		holder.shareButton.setOnClickListener(onShareClick);
		holder.menuButton.setOnClickListener(onMenuClick);
		holder.avatar.setOnClickListener(onUserClickListener);
		holder.userName.setOnClickListener(onUserClickListener);
	}

	/**
	 * Once no view shows this card, its pending photo and avatar loads are cancelled so that
	 * off-screen rows stop using the loader.
	 */
	@Override
	protected void onLastViewDeattached() {
		this.pictureLoader.cancelRequest(feedItem.photo);
		if (feedItem.actor != null) {
			this.pictureLoader.cancelRequest(feedItem.actor.pic);
		}
	}

	private void updateLike(View view) {
		ViewHolder holder = (ViewHolder)ViewTags.getTag(view, R.id.viewHolder);

		// Icon and count colour follow userLike. A count of zero shows empty text rather than "0".
		if (this.feedItem.userLike) {
			holder.userLikeIcon.setImageDrawable(App.context().getResources().getDrawable(R.drawable.like_on));
			holder.likesCount.setTextColor(resources.getColor(R.color.like_on));
		} else {
			holder.userLikeIcon.setImageDrawable(App.context().getResources().getDrawable(R.drawable.like_off));
			holder.likesCount.setTextColor(resources.getColor(R.color.like_off));
		}

		if (this.feedItem.likesCount > 0) {
			holder.likesCount.setText(getLikesCount());
		} else {
			holder.likesCount.setText(null);
		}
	}

	private static class ViewHolder {
		public final ImageView photo;
		public final View progress;
		public final TextView userName;
		public final ImageView avatar;
		public final AutoFitTextView likesCount;
		public final ImageView userLikeIcon;
		public final ThreeTagsView tagsGroup;
		public final View shareButton;
		public final View menuButton;
		public final View animatedLike;

		public ViewHolder(View view) {
			this.progress = view.findViewById(R.id.progress);
			this.photo = (ImageView)view.findViewById(R.id.itemPhoto);
			this.userName = (TextView)view.findViewById(R.id.user_name);
			this.avatar = (ImageView)view.findViewById(R.id.user_avatar);
			this.likesCount = (AutoFitTextView)view.findViewById(R.id.likesCounterNumber);
			this.userLikeIcon = (ImageView)view.findViewById(R.id.likeIcon);
			this.tagsGroup = (ThreeTagsView)view.findViewById(R.id.tagsGroup);
			this.shareButton = view.findViewById(R.id.share_item_button);
			this.menuButton = view.findViewById(R.id.menu_button);
			this.animatedLike = view.findViewById(R.id.animated_like);
		}
	}

	/**
	 * Redraws only when the loaded id is this card's photo or its actor's picture. An id that
	 * matches neither, for example another card's photo, is ignored.
	 */
	private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
		@Override
		public void onPictureLoaded(String id, Bitmap bitmap) {
			if (id.equals(FeedItemAdapter.this.feedItem.photo)) {
				updateViews();
			} else if (FeedItemAdapter.this.feedItem.actor != null && id.equals(FeedItemAdapter.this.feedItem.actor.pic)) {
				updateViews();
			}
		}
	};

	private View.OnClickListener onShareClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FeedItemData data = createItemData(feedItem, photoFilePath);
			onShareClickListener.onItemClick(data);
		}
	};

	private View.OnClickListener onMenuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FeedItemData data = createItemData(feedItem, photoFilePath);
			onMenuClickListener.onItemClick(data);
		}
	};

	private View.OnClickListener onUserClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Activity activity = (activityRef != null) ? activityRef.get() : null;
			if (activity != null) {
				Intent intent = new Intent(activity, ProfileActivity.class);
				intent.putExtra("BCUSER", (Parcelable) getItem().actor);
				Activities.startActivity(activity, intent);
			}
		}
	};

	/**
	 * onDown must return true, or the detector drops the rest of the gesture and neither tap
	 * callback fires.
	 */
	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e){
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			handleLikeClick("double tap list");
			return true;
		}

		// A confirmed single tap is one the detector has ruled out as the start of a double tap,
		// so opening the item never races with a double-tap like.
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			FeedItemData data = createItemData(feedItem, photoFilePath);
			onItemClickListener.onItemClick(data);
			return true;
		}
	};

	private final View.OnClickListener onLikeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v){
			handleLikeClick("button list");
		}
	};

	private final View.OnTouchListener onViewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
	};

	/**
	 * Logs the like event with its source label first, then gates the toggle for Facebook logins.
	 * If the skip-timeline choice was never made, the dialog is shown and the like waits for
	 * onAskSkipTimelineConfirmedClick. If timeline posting is on and the open session lacks either
	 * publish permission, the permission dialog is shown, but the like still goes ahead.
	 */
	private void handleLikeClick(String label) {
		HashMap<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("Activity", label);
		FlurryAgent.logEvent("SN Like", flurryParams);

		Activity activity = this.activityRef.get();
		if (activity != null) {
			Auth auth = App.getAuthStatic();
			if (auth.getLoginType() == Auth.LoginType.FACEBOOK) {
				if (!FacebookUtils.hasSkipTimeLineOption(activity)) {
					FacebookUtils.showAskSkipTimeLineDialog(activity, onAskSkipTimelineConfirmedClick);
					return;
				} else if (!FacebookUtils.isSkipTimeLine(activity)) {
					Session session = FacebookUtils.getSession(activity.getApplicationContext());
					if (session != null && session.isOpened()) {
						ArrayList<String> permission = new ArrayList<String>(session.getPermissions());
						if (!permission.contains("publish_stream") || !permission.contains("publish_actions")) {
							FacebookUtils.showPublishPermissionsDialog(activity);
						}
					}
				}
			}
			doLike();
		}
	}

	private DialogInterface.OnClickListener onAskSkipTimelineConfirmedClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			doLike();
		}
	};

	/**
	 * Toggles the like locally before the update is sent. For example, unliked with 3 likes
	 * becomes liked with 4, and liked with 4 becomes unliked with 3.
	 */
	private void doLike() {
		Activity activity = this.activityRef.get();
		if (activity != null) {
			// The copy is taken before the change, so UpdateCardManager receives the card's old
			// state together with the new value.
			BCCard cloneOldFeedItem = feedItem.copy();

			boolean val = !this.feedItem.userLike;

			this.feedItem.userLike = val;
			this.feedItem.likesCount = val ? this.feedItem.likesCount + 1 : this.feedItem.likesCount - 1;

			for (View view : getViews()) {
				updateLike(view);
				// The heart pops only when liking, never when unliking.
				if (val) popHeartAnimation(view);
			}			

			UpdateCardManager.setLike(cloneOldFeedItem, val, FacebookUtils.isSkipTimeLine(activity));
		}
	}

	private void popHeartAnimation(View view) {
		ViewHolder holder = (ViewHolder)ViewTags.getTag(view, R.id.viewHolder);

		View animatedLike = holder.animatedLike;

		animatedLike.setVisibility(View.VISIBLE);

		Animation cachePopup = AnimationUtils.loadAnimation(App.context(), R.anim.heart_popup);
		animatedLike.startAnimation(cachePopup);

		animatedLike.setVisibility(View.INVISIBLE);
	}

	/**
	 * Bundles the card with its resolved photo path, which is either the cache file or the local
	 * path, for the click listeners supplied by the list.
	 */
	private static FeedItemData createItemData(BCCard feedItem, String filePath) {
		FeedItemData data = new FeedItemData();
		data.feedItem = feedItem;
		data.filePath = filePath;
		return data;
	}
}
