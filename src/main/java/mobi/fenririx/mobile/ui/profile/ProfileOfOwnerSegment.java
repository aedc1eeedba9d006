/*
 * Shows the signed-in user's own profile and photo grid, keeping a cached BCUser that getUser
 * loads from the shared Profile when the user is logged in. doRefreshUserProfile asks Profile for
 * an update and starts a Facebook avatar load. The Profile.Updated handler stores the new profile
 * and redraws. A login change clears the cache and reloads, and a posted card triggers a refresh.
 * The delete and update methods edit the loaded feed list in place and adjust the header counters
 * by hand, so the grid changes without a reload.
 */
package mobi.fenririx.mobile.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.auth.LoggedInChanged;
import mobi.fenririx.mobile.model.card.post.CardPosted;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.ui.dialogs.introduce.IntroduceYourselfActivity;
import mobi.fenririx.valentine.R;

/**
 * Tab to display the owner's info and photos list
 */
public class ProfileOfOwnerSegment extends ProfileSegmentAbstract {
	/**
	 * Shared Profile instance, set only by getUser; isUpdatingUserData reads it, so it reports
	 * false until getUser has run once while logged in.
	 */
	private Profile profile;

	/**
	 * Cached owner; null means getUser loads it again from Profile on its next call.
	 */
	private BCUser user;

	private Handler<Profile.Updated> profileUpdatedHandler = new Handler<Profile.Updated>(Profile.Updated.class) {
		@Override
		protected void handle(Profile.Updated message) {
			// The new profile replaces the cache even with no view, so a later view shows it; only
			// the redraw needs a view.
			user = message.newProfile;
			if (getView() != null) {
				onUserUpdated();
			}
			updateProgress();
		}
	};

	private final Handler<LoggedInChanged> authStateChangedhandler = new Handler<LoggedInChanged>(
			LoggedInChanged.class) {
		@Override
		protected void handle(LoggedInChanged message) {
			View view = getView();
			Activity activity = getActivity();
			if (view != null && activity != null) {
				// Clearing the cache before onUserChanged makes getUser load the newly logged-in
				// account, or return null after a logout.
				user = null;
				onUserChanged();
				refreshUserData();
			}
		};
	};

	private Handler<CardPosted> cardPostedHandler = new Handler<CardPosted>(CardPosted.class) {
		@Override
		protected void handle(CardPosted message) {
			refreshUserData();
		}
	};

	/**
	 * Needs a loaded user, since getUser fills the field the next line reads. The count drops by
	 * one even if the card is not in the list.
	 */
	public void deletePhotoItem(String itemUid) {
		getUser().photosCount--;
		setUserNumber(user.photosCount, R.plurals.profile_header_photos, R.id.photos_counter, R.id.photos_text);

		ArrayList<BCCard> feedItems = getFeedItems();
		if (feedItems == null) {
			return;
		}

		for (BCCard item : feedItems) {
			if (item.id.equals(itemUid)) {
				// Removing inside the for-each is followed at once by return, so iteration never
				// continues over the changed list.
				feedItems.remove(item);
				updateList();
				return;
			}
		}
	}

	/**
	 * Swaps in the edited card at its old index so the grid order stays the same. The likes
	 * counter changes only when the like flag differs, for example false to true turns 10 likes
	 * into 11.
	 */
	public void updatePhotoItem(BCCard updatedItem) {
		ArrayList<BCCard> feedItems = getFeedItems();
		if (feedItems == null || updatedItem == null) {
			return;
		}

		int listSize = feedItems.size();
		for (int location = 0; location < listSize; location++) {

			BCCard item = feedItems.get(location);
			if (item.id.equals(updatedItem.id)) {
				if (item.userLike != updatedItem.userLike) {
					BCUser user = getUser();
					user.likesCount += updatedItem.userLike ? +1 : -1;
					setUserNumber(user.likesCount, R.plurals.profile_header_likes, R.id.likes_counter,
							R.id.likes_text);
				}

				feedItems.remove(item);
				feedItems.add(location, updatedItem);;
				updateList();
				return;
			}
		}
	}

	public ProfileOfOwnerSegment() {
	}

	@Override
	protected BCUser getUser() {
		if (user == null) {
			Auth auth = App.getAuthStatic();
			if (auth.isLoggedIn()) {
				if (profile == null) {
					profile = Profile.getInstance(App.context());
				}
				user = profile.getProfile();
			}
		}
		return user;
	}

	@Override
	protected String getUserId() {
		Auth auth = App.getAuthStatic();
		long userIdLong = auth.getUserId();
		// An id of -1 from Auth yields null, meaning there is no owner to load.
		return userIdLong != -1L ? Long.toString(userIdLong) : null;
	}

	@Override
	protected void doRefreshUserProfile() {
		Auth auth = App.getAuthStatic();
		if (auth.isLoggedIn()) {
			// Progress is shown while Profile updates; the Profile.Updated handler above takes the
			// result and calls updateProgress again.
			Profile profile = Profile.getInstance(getActivity());
			profile.requestUpdate();
			updateProgress();
			// The Facebook avatar, which the comments screen shows beside the new comment.
			String facebookToken = FacebookUtils.getAccessToken(getActivity());
			if (facebookToken != null) {
				new LoadAvatarTask(facebookToken).execute(facebookAvatarCallback);
			}
		}
	}

	private final CallbackAsyncTask.Callback<String> facebookAvatarCallback = new CallbackAsyncTask.Callback<String>() {
		@Override
		public void onFinish(CallbackAsyncTask<String> task, String path, Throwable throwable) {
			if (throwable == null) {
				// Stores the avatar path only on success; a failed load leaves any earlier path in
				// place.
				App.context().getSharedPreferences("ui.profile", Context.MODE_PRIVATE).edit().putString("avatar_path", path).commit();
			}
		}
	};

	@Override
	protected void onUserNameClick() {
		showIntroduceDialog();
	}

	@Override
	protected void onAvatarClick() {
		showIntroduceDialog();
	}

	@Override
	protected boolean isUpdatingUserData() {
		// Reads the field set by getUser, not the local Profile used in doRefreshUserProfile.
		return profile != null && profile.isUpdating();
	}

	private void showIntroduceDialog() {
		Intent intent = new Intent(getActivity(), IntroduceYourselfActivity.class);
		getActivity().startActivity(intent);
	}

}
