/*
 * Feeds the likes grid page by page: doUpdate loads the first page, loadMore asks for cards older
 * than the given bottom card, and one shared callback turns each result into thumbnail list items.
 * The task field doubles as the loading flag; it is set when a load starts and cleared in the
 * callback. isBottomReached becomes true when a successful page comes back empty.
 */
package mobi.fenririx.mobile.ui.profile.likes;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.grid.DataSource;
import mobi.fenririx.mobile.ui.common.grid.ListItem;
import mobi.fenririx.mobile.ui.common.grid.LoadFromUrlDefaultListItem;

class UserLikesDataSource extends DataSource {

	private final String userId;

	private UserLikesLoadTask userLikesLoadTask;
	/**
	 * Only a successful response changes this flag, so a failed load keeps the previous value.
	 */
	private boolean isBottomReached;

	public UserLikesDataSource(String userId) {
		super();
		this.userId = userId;
	}

	public boolean isLoading() {
		return (userLikesLoadTask != null);
	}

	public void doUpdate() {
		userLikesLoadTask = new UserLikesLoadTask(userId);
		userLikesLoadTask.execute(loadTaskCallback);
	}

	public void loadMore(Object bottomData) {
		// bottomData must be a BCCard; its id is the paging cursor sent to the server.
		BCCard bottomPhotoData = (BCCard) bottomData;
		userLikesLoadTask = new UserLikesLoadTask(userId, bottomPhotoData.id);
		userLikesLoadTask.execute(loadTaskCallback);
	}

	public boolean isBottomReached() {
		return isBottomReached;
	}

	private CallbackAsyncTask.Callback<List<BCCard>> loadTaskCallback = new CallbackAsyncTask.Callback<List<BCCard>>() {

		public void onFinish(CallbackAsyncTask<List<BCCard>> task, List<BCCard> result, Throwable error) {
			UserLikesLoadTask castedTask = (UserLikesLoadTask) task;
			// A task built without a cursor is reported as UPDATE, one with a cursor as LOAD_MORE.
			LoadType loadType = castedTask.isRequestUpdate() ? LoadType.UPDATE : LoadType.LOAD_MORE;

			if (error == null) {
				isBottomReached = (result.size() == 0);
			}

			// Cleared before the listeners are notified, so isLoading() already returns false
			// while they run.
			userLikesLoadTask = null;

			if (error == null) {
				List<ListItem> listItems = new ArrayList<ListItem>();
				int suggestedSize = getSuggestedPhotoSize(App.context());

				for (BCCard feedItem : result) {

					// Each item keeps the card as its data, which the activity's click handler
					// casts back.
					ListItem listItem = new LoadFromUrlDefaultListItem(App.context(), feedItem.getThumbnail(), suggestedSize, feedItem);

					listItems.add(listItem);
				}

				notifyLoadCallback(loadType, listItems, error);
			} else {
				notifyLoadCallback(loadType, null, error);
			}
		}
	};
}
