/*
 * Pages a feed of BCCard through TopLoadTask: doUpdate starts a fresh first page, and loadMore
 * asks for cards older than the given card. The shared callback turns each result into list items
 * for the DataSource listeners and keeps the cards in items. A non-null loadFeedTask marks a load
 * in flight. likeUpdatedHandler patches cached cards by id and pushes replacement list items
 * through notifyDataChanged.
 */
package mobi.fenririx.mobile.ui.feed;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.UpdateCardManager;
import mobi.fenririx.mobile.ui.common.grid.DataSource;
import mobi.fenririx.mobile.ui.common.grid.ListItem;
import mobi.fenririx.mobile.ui.common.grid.LoadFromUrlDefaultListItem;

class TopDataSource extends DataSource {
	/**
	 * Cards in load order: cleared on an update, appended on load more; the like handler uses an
	 * index here as the position it reports.
	 */
	private final List<BCCard> items = new ArrayList<BCCard>();

	private TopLoadTask loadFeedTask;
	private boolean isBottomReached;

	@Override
	public boolean isLoading() {
		return loadFeedTask != null;
	}

	@Override
	public void doUpdate() {
		loadFeedTask = new TopLoadTask();
		loadFeedTask.execute(loadTaskCallback);
	}

	@Override
	public void loadMore(Object item) {
		BCCard card = (BCCard) item;
		// Passing the card id makes isRequestUpdate false, so the callback treats the result as
		// LOAD_MORE.
		loadFeedTask = new TopLoadTask(card.id);
		loadFeedTask.execute(loadTaskCallback);
	}

	@Override
	public boolean isBottomReached() {
		return isBottomReached;
	}

	private CallbackAsyncTask.Callback<List<BCCard>> loadTaskCallback = new CallbackAsyncTask.Callback<List<BCCard>>() {
		@Override
		public void onFinish(CallbackAsyncTask<List<BCCard>> task, List<BCCard> result, Throwable error) {
			TopLoadTask castedTask = (TopLoadTask) task;
			// The load type comes from the finished task itself, not from which method started it.
			LoadType loadType = castedTask.isRequestUpdate() ? LoadType.UPDATE : LoadType.LOAD_MORE;

			if (error == null) {
				// An empty page marks the bottom; a failed load leaves the flag as it was.
				isBottomReached = result.size() == 0;
			}

			// Cleared before notifying so isLoading already reports false when listeners run.
			loadFeedTask = null;

			if (error == null) {

				List<ListItem> newListItems = new ArrayList<ListItem>();
				int suggestedSize = getSuggestedPhotoSize(App.context());
				for (BCCard row : result) {
					ListItem listItem = new LoadFromUrlDefaultListItem(App.context(), row.getThumbnail(),
							suggestedSize, row);
					newListItems.add(listItem);
				}

				// For example, a refresh returning 21 cards replaces items with those 21, while a
				// later page of 21 grows it to 42.
				if (loadType == LoadType.UPDATE) {
					items.clear();
				}
				items.addAll(result);

				notifyLoadCallback(loadType, newListItems, error);
			} else {
				// On error listeners get no items and the cached cards stay unchanged.
				notifyLoadCallback(loadType, null, error);
			}
		}
	};

	private final Handler<UpdateCardManager.LikeUpdated> likeUpdatedHandler = new Handler<UpdateCardManager.LikeUpdated>(
			UpdateCardManager.LikeUpdated.class) {
		@Override
		protected void handle(UpdateCardManager.LikeUpdated message) {
			for (int i = 0; i < items.size(); i++) {
				BCCard row = items.get(i);
				// No break, so every cached card with this id is updated.
				if (row.id.equals(message.cardId)) {
					// Only a changed like value triggers a refresh; a message with the same value
					// but another count is ignored.
					if (row.userLike != message.newLikeValue) {
						row.userLike = message.newLikeValue;
						row.likesCount = message.newLikeCount;
						int suggestedSize = getSuggestedPhotoSize(App.context());
						ListItem newListItem = new LoadFromUrlDefaultListItem(App.context(), row.getThumbnail(),
								suggestedSize, row);
						notifyDataChanged(i, newListItem);
					}
				}
			}
		}
	};

}
