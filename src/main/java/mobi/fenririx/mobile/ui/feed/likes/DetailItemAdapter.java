/*
 * Binds one user who liked an item to a list row, showing the name, a round avatar, a follow
 * toggle and badges. The constructor registers with the shared PictureLoader and prepares an
 * avatar download. onViewUpdate asks the loader for the bitmap and requests it when it is absent;
 * the loaded-picture listener then redraws the row. Tapping the row hands the user to the list's
 * click listener. The follow button flips the relation locally at once and sends the matching
 * follow or unfollow request in the background. When the last view detaches, the pending avatar
 * request is cancelled.
 */
package mobi.fenririx.mobile.ui.feed.likes;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.ui.CircleDrawable;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.FollowUserTask;
import mobi.fenririx.mobile.ui.achievements.ThreeBadgesView;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.feed.LoadFeedPictureTask;
import mobi.fenririx.valentine.R;

class DetailItemAdapter extends ListItemAdapter {

	private BCUser user;
	private final String avatarURL;
	private LoadFeedPictureTask loadAvatarCallable;
	private final mobi.fenririx.mobile.ui.common.PictureLoader pictureLoader;
	private final DetailsItemListAdapter.OnItemClickListener onItemClickListener;

	DetailItemAdapter(final PictureLoader pictureLoader, final BCUser user, final DetailsItemListAdapter.OnItemClickListener onItemClickListener) {
		this.user = user;
		this.pictureLoader = pictureLoader;
		pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
		this.onItemClickListener = onItemClickListener;

		// avatarURL may be null; then no load task is built and onViewUpdate never requests one.
		avatarURL = user.pic;
		if (avatarURL != null) {
			// The cache file name depends only on the URL's hash code, so the same URL always maps
			// to the same file; a hash of 12345 gives "img12345.jpg", and a negative hash keeps
			// its minus sign.
			String avatarURLHash = "img" + avatarURL.hashCode();
			String avatarFilePath = FileDir.cache() + "/facebook/pictures/feed/" + avatarURLHash + ".jpg";
			loadAvatarCallable = new LoadFeedPictureTask(avatarURL, avatarFilePath, 100, 100);
		}
	}

	/**
	 * Instance field initializers run before the constructor body, so this listener is already set
	 * when the constructor registers it.
	 */
	private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {

		@Override
		public void onPictureLoaded(final String pictureUrl, final Bitmap bitmap) {
			// Only this row's avatar URL triggers a redraw; with a null avatarURL the comparison
			// is always false.
			if (pictureUrl.equals(avatarURL)) {
				updateViews();
			}
		}
	};

	private final View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onItemClickListener.onItemClick(user);
		}
	};

	private final View.OnClickListener onFollowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (user != null) {
				// Any relation other than R_FOLLOWED, including null, counts as not followed and
				// sends a follow request.
				if (user.relationTo == BCUser.Relation.R_FOLLOWED) {
					FollowUserTask followTask = new FollowUserTask(user.uid, FollowUserTask.RelationAction.RELATION_UNFOLLOW,
							App.getAuthStatic(), App.getHttpClient());

					followTask.execute(followCallback);

					// this will not wait for request result, but just change image
					user.relationTo = BCUser.Relation.R_NONE;
					updateViews();
				} else {
					FollowUserTask followTask = new FollowUserTask(user.uid, FollowUserTask.RelationAction.RELATION_FOLLOW,
							App.getAuthStatic(), App.getHttpClient());

					followTask.execute(followCallback);

					// this will not wait for request result, but just change image
					user.relationTo = BCUser.Relation.R_FOLLOWED;
					updateViews();
				}
			}
		}
	};

	/**
	 * Failures are only logged; the relation the click handler set in advance is not rolled back,
	 * so the button keeps showing the new state.
	 */
	private CallbackAsyncTask.Callback<Integer> followCallback = new CallbackAsyncTask.Callback<Integer>() {

		@Override
		public void onFinish(final CallbackAsyncTask<Integer> task, final Integer result, final Throwable exception) {
			if (exception != null) {
				Log.e(exception);
			}
		}
	};

	@Override
	protected void onViewUpdate(View view) {
		TextView name = (TextView) view.findViewById(R.id.name);
		name.setText(user.name);

		Bitmap avatarPicture = pictureLoader.getPicture(avatarURL);

		// While the bitmap is missing, every update asks the loader again; once it arrives, the
		// loaded listener calls updateViews to rebind.
		if (avatarURL != null && avatarPicture == null) {
			pictureLoader.requestPhoto(avatarURL, loadAvatarCallable);
		}

		ImageView avatarView = (ImageView) view.findViewById(R.id.itemAvatar);
		if (avatarPicture != null) {
			final Drawable avatarDrawable = new CircleDrawable(avatarPicture);
			avatarView.setImageDrawable(avatarDrawable);
		} else {
			avatarView.setImageDrawable(null);
		}

		ImageView followButton = (ImageView) view.findViewById(R.id.follow_button);
		// The logged-in user's own row, and any row whose relation is null, hides the button but
		// keeps its space; selected means followed.
		if (!DetailItemAdapter.isMyself(user)) {
			if (user.relationTo != null) {
				followButton.setSelected(user.relationTo == BCUser.Relation.R_FOLLOWED);
				followButton.setVisibility(View.VISIBLE);
			} else {
				followButton.setVisibility(View.INVISIBLE);
			}
		} else {
			followButton.setVisibility(View.INVISIBLE);
		}

		ThreeBadgesView badgesView = (ThreeBadgesView) view.findViewById(R.id.badges);
		// Badges use GONE so that the row collapses, unlike the follow button, which stays
		// INVISIBLE.
		if (user != null && user.achievements != null && user.achievements.length > 0) {
			badgesView.setAchievements(user.achievements);
			badgesView.setVisibility(View.VISIBLE);
		} else {
			badgesView.setVisibility(View.GONE);
		}
	}

	private static boolean isMyself(final BCUser user) {
		// The logged-in id is formatted in decimal and compared with the user's string uid, so id
		// 42 matches uid "42".
		final String me = Long.toString(App.getAuthStatic().getUserId());
		// TODO: handle null-user
		return user.uid.equals(me);
	}

	@Override
	protected void onViewAttached(View view) {
		// Any view bound here routes row taps and follow taps to this adapter's user.
		view.setOnClickListener(onClickListener);
		view.findViewById(R.id.follow_button).setOnClickListener(onFollowClickListener);
	}

	@Override
	protected void onLastViewDeattached() {
		// Stops the avatar download once no row shows this user.
		pictureLoader.cancelRequest(avatarURL);
	}
}
