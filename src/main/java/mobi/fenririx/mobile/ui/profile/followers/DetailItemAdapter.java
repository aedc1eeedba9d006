/*
 * Binds one BCUser to a follower-list row, showing the name, a round avatar, badges and a follow
 * toggle. The avatar is fetched through the shared PictureLoader with a LoadFeedPictureTask built
 * at construction, and the row redraws when the loader reports that URL as loaded. Tapping the row
 * reports the user to the list's OnItemClickListener. Tapping the follow button starts a
 * FollowUserTask and flips the user's relation at once, before the request finishes. The avatar
 * request is cancelled when the last view showing the row is detached.
 */
package mobi.fenririx.mobile.ui.profile.followers;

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

/**
 * Adapter defines data and UI for a single item of list.
 */
class DetailItemAdapter extends ListItemAdapter{

	private final PictureLoader pictureLoader;
	private final BCUser user;
	private final String avatarURL;
	private LoadFeedPictureTask loadAvatarCallable;
	private final FollowersListAdapter.OnItemClickListener onItemClickListener;
	private boolean showFollowButton;
	
	private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
		
		@Override
		public void onPictureLoaded(String url, Bitmap data) {
			// The loader is shared by all rows, so it reports every loaded picture, and only a
			// match on this row's URL triggers a redraw.
			if (url.equals(avatarURL)){
				updateViews();
			}
		}
	};
	private final View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			onItemClickListener.onItemClick(user);
		}
	};	

	
	private final View.OnClickListener onFollowClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (user != null){
				// The relation is switched locally right after the task starts and the row is
				// redrawn, so the button changes without waiting for the server. R_FOLLOWED leads
				// to an unfollow, and any other value leads to a follow.
				if (user.relationTo == BCUser.Relation.R_FOLLOWED){
					FollowUserTask task = new FollowUserTask(user.uid, FollowUserTask.RelationAction.RELATION_UNFOLLOW, App.getAuthStatic(), App.getHttpClient());
					task.execute(followCallback);
					user.relationTo = BCUser.Relation.R_NONE;
				}else{
					FollowUserTask task = new FollowUserTask(user.uid, FollowUserTask.RelationAction.RELATION_FOLLOW, App.getAuthStatic(), App.getHttpClient());
					task.execute(followCallback);
					user.relationTo = BCUser.Relation.R_FOLLOWED;
				}
				updateViews();
				
			}
		}
	};
	
	/**
	 * Errors from the follow request are only logged, and the result is not used.
	 */
	private CallbackAsyncTask.Callback<Integer> followCallback = new CallbackAsyncTask.Callback<Integer>() {
		@Override
		public void onFinish(CallbackAsyncTask<Integer> task, Integer result,
				Throwable throwable) {
			if (throwable != null){
				Log.e(throwable);
			}
		}
	};

	public DetailItemAdapter(PictureLoader pictureLoader, BCUser user, FollowersListAdapter.OnItemClickListener onItemClickListener) {
		super();
		this.user = user;
		this.pictureLoader = pictureLoader;
		pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
		this.onItemClickListener = onItemClickListener;
		avatarURL = user.pic;
		if (avatarURL != null){
			// The cache file name comes from the URL's hashCode, so the same URL always maps to
			// the same file; for example, a hash of -42 gives img-42.jpg. With no pic URL, no
			// loader task is created.
			final String avatarURLHash = "img" + avatarURL.hashCode();
			final String avatarFilePath = FileDir.cache()+ "/facebook/pictures/feed/" + avatarURLHash + ".jpg";
			loadAvatarCallable = new LoadFeedPictureTask(avatarURL, avatarFilePath, 100, 100);
		}
	}

	public void setShowFollowButton(boolean showFollowButton) {
		this.showFollowButton = showFollowButton;
	}

	@Override
	protected void onViewUpdate(View view) {
		final TextView name = (TextView) view.findViewById(R.id.name);
		name.setText(user.name);
		
		Bitmap avatarPicture = pictureLoader.getPicture(avatarURL);
		// A download is requested only when the loader has no picture yet, and
		// onPictureLoadedListener redraws the row once the picture arrives.
		if (avatarURL != null && avatarPicture == null) {
			pictureLoader.requestPhoto(avatarURL, loadAvatarCallable);
		}
		final ImageView avatarView =(ImageView) view.findViewById(R.id.itemAvatar); 
		if (avatarPicture != null) {
			Drawable avatarDrawable = new CircleDrawable(avatarPicture);
			avatarView.setImageDrawable(avatarDrawable);
		} else {
			avatarView.setImageDrawable(null);
		}	
		
		final ImageView followButton = (ImageView) view.findViewById(R.id.follow_button);
		// The button shows only when it is enabled, the user is not the logged-in one and a
		// relation is known. A null relation, as left by LoadDataTask without a login, hides it.
		if (showFollowButton && !isMyself(user)){
			if (user.relationTo != null){
				followButton.setSelected(user.relationTo == BCUser.Relation.R_FOLLOWED);
				followButton.setVisibility(View.VISIBLE);
			}else{
				followButton.setVisibility(View.INVISIBLE);
			}
		}else{
			followButton.setVisibility(View.INVISIBLE);
		}
		
		ThreeBadgesView badgesView = (ThreeBadgesView)view.findViewById(R.id.badges);
		if (user != null && user.achievements != null && user.achievements.length > 0){
			badgesView.setAchievements(user.achievements);
			badgesView.setVisibility(View.VISIBLE);
		}else{
			badgesView.setVisibility(View.GONE);
		}
	}
	
	static private boolean isMyself(BCUser user){
		// Compares the uid with the logged-in user's id written as a decimal string.
		final String myUserId = Long.toString(App.getAuthStatic().getUserId());
		return user.uid.equals(myUserId);
	}

	@Override
	protected void onViewAttached(View view) {
		view.setOnClickListener(onClickListener);
		view.findViewById(R.id.follow_button).setOnClickListener(onFollowClickListener);
	}
	
	@Override
	protected void onLastViewDeattached() {
		pictureLoader.cancelRequest(avatarURL);
	}

}
