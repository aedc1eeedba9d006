/*
 * Shows the profile of another user, given either as a loaded BCUser or as an id. A change of user
 * abandons any pending load, clears the view through onUserChanged and starts a fresh
 * LoadProfileTask. loadProfileTask is non-null only while a load runs, so it both blocks a second
 * load and acts as the progress flag. The callback stores the result and redraws.
 */
package mobi.fenririx.mobile.ui.profile;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.LoadProfileTask;

public class ProfileOfRandomUserSegment extends ProfileSegmentAbstract {

	private BCUser user;
	private String userId;

	private LoadProfileTask loadProfileTask;

	public ProfileOfRandomUserSegment() {
	}

	public void setUser(BCUser user) {
		String oldUserId = getUserId();
		// A user with the same id only triggers a redraw; the passed object is not stored in that
		// case, so the cached one stays.
		if (!user.uid.equals(oldUserId)) {
			this.user = user;

			onUserChanged();
			refreshUserData();
		} else {
			onUserUpdated();
		}
	}

	public void setUserId(String userId) {
		String oldUserId = getUserId();
		// The same id as now does nothing at all.
		if (!userId.equals(oldUserId)) {
			this.userId = userId;
			this.user = null;

			onUserChanged();
			refreshUserData();
		}
	}

	@Override
	protected void onUserChanged() {
		super.onUserChanged();

		// Dropping the pending task is required, since doRefreshUserProfile starts a load only
		// when loadProfileTask is null.
		if (loadProfileTask != null) {
			loadProfileTask.abandon();
			loadProfileTask = null;
		}
	}

	@Override
	protected BCUser getUser() {
		return user;
	}

	@Override
	protected String getUserId() {
		String userId = null;
		// A loaded user's uid wins over the id set by setUserId; with neither, null stops any
		// load.
		if (user != null) {
			userId = user.uid;
		} else if (this.userId != null) {
			userId = this.userId;
		}
		return userId;
	}

	@Override
	protected void doRefreshUserProfile() {
		if (loadProfileTask == null) {
			String userIdToUse = getUserId();
			if (userIdToUse != null) {
				loadProfileTask = new LoadProfileTask(userIdToUse, App.getHttpClient());
				loadProfileTask.execute(loadProfileTaskCallback);

				updateProgress();
			}
		}
	}

	@Override
	protected void onUserNameClick() {
	}

	@Override
	protected void onAvatarClick() {
	}

	@Override
	protected boolean isUpdatingUserData() {
		return loadProfileTask != null;
	}

	private final CallbackAsyncTask.Callback<BCUser> loadProfileTaskCallback = new CallbackAsyncTask.Callback<BCUser>() {
		@Override
		public void onFinish(CallbackAsyncTask<BCUser> task, BCUser result, Throwable throwable) {
			// Cleared first so that updateProgress below sees no load running, on success and on
			// failure alike.
			loadProfileTask = null;
			if (throwable == null) {
				user = result;
				onUserUpdated();
			} else {
				Log.d(throwable);
			}
			updateProgress();
		}
	};
}
