/*
 * Feeds the grid with photos of the day, running one LoadPotdPhotosTask at a time and paging by
 * item position. doUpdate abandons any running task and reloads from the newest items, while
 * loadMore asks for items older than the last position seen. The shared callback turns the result
 * into list items, keeps the raw PotdItem list and reports through notifyLoadCallback. When a like
 * update changes a loaded card, the card is passed on as a single changed item.
 */
package mobi.fenririx.mobile.ui.potd.list;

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
import mobi.fenririx.mobile.ui.potd.LoadPotdPhotosTask;
import mobi.fenririx.mobile.ui.potd.PotdItem;

/**
 * Data source for photos of the day, paged by the position of the last loaded item
 * @see LoadPotdPhotosTask
 */
public class PotdDataSource extends DataSource {

	private String date;
	/**
	 * -1 until some load returns an item, and loadMore does nothing before then.
	 */
	private int lastItemPosition = -1;
	private boolean isBottomReached;
	
	public void setDate(String date) {
		this.date = date;
	}

	private LoadPotdPhotosTask loadPotdPhotosTask;
	private CallbackAsyncTask.Callback<List<PotdItem>> loadPotdPhotosTaskCallback = new CallbackAsyncTask.Callback<List<PotdItem>>() {

		@Override
		public void onFinish(CallbackAsyncTask<List<PotdItem>> task, List<PotdItem> result, Throwable throwable) {
			// Cleared first so that isLoading reports false and loadMore can start a new task,
			// even when this result failed.
			loadPotdPhotosTask = null;
			LoadPotdPhotosTask castedTask = (LoadPotdPhotosTask)task;
			LoadType loadType;
			if (castedTask.isRequestUpdate()) {
				loadType = LoadType.UPDATE;
			} else {
				loadType = LoadType.LOAD_MORE;
			}
			if (throwable == null) {
				List<ListItem> items = new ArrayList<ListItem>();
				int suggestedSize = getSuggestedPhotoSize(App.context());
				for (PotdItem potdItem: result) {
					ListItem item = new LoadFromUrlDefaultListItem(App.context(), potdItem.card.getThumbnail(), suggestedSize, potdItem);
					items.add(item);
				}

				// An update starts over and allows paging again. An empty load-more page marks the
				// bottom, after which loadMore stops asking.
				if (loadType == LoadType.UPDATE) {
					PotdDataSource.this.items.clear();
					isBottomReached = false;
				} else if (loadType == LoadType.LOAD_MORE && result.size() == 0) {
					isBottomReached = true;
				}
				PotdDataSource.this.items.addAll(result);
				
				int count = result.size();
				// An empty page leaves lastItemPosition unchanged, so paging keeps its last
				// anchor.
				if (count != 0) {
					PotdItem lastItem = result.get(count - 1);
					lastItemPosition = lastItem.position;
				}
				notifyLoadCallback(loadType, items, throwable);
			} else {
				notifyLoadCallback(loadType, null, throwable);
			}
		}
	};
	
	private final Handler<UpdateCardManager.LikeUpdated> likeUpdatedHandler = new Handler<UpdateCardManager.LikeUpdated>(UpdateCardManager.LikeUpdated.class) {
		
		@Override
		protected void handle(UpdateCardManager.LikeUpdated m) {
			for (int i = 0; i < items.size(); ++i) {
				BCCard feedItem = items.get(i).card;
				// The userLike comparison skips events that would not change the card. The item
				// sent on carries the BCCard itself, which ListAdapter.onSingleItemChanged reads
				// back as its data.
				if (feedItem.id.equals(m.cardId) && feedItem.userLike != m.newLikeValue) {
					feedItem.userLike = m.newLikeValue;
					feedItem.likesCount = m.newLikeCount;
					
					int suggestedSize = getSuggestedPhotoSize(App.context());
					ListItem item = new LoadFromUrlDefaultListItem(App.context(), feedItem.getThumbnail(), suggestedSize, feedItem);
					
					notifyDataChanged(i, item);
				}
			}
		}
	};
	private final List<PotdItem> items = new ArrayList<PotdItem>();
	
	@Override
	public boolean isLoading() {
		return loadPotdPhotosTask != null;
	}

	@Override
	public void doUpdate() {
		if (loadPotdPhotosTask != null) {
			loadPotdPhotosTask.abandon();
		}
		loadPotdPhotosTask = LoadPotdPhotosTask.createUpdateTask(date);
		loadPotdPhotosTask.execute(loadPotdPhotosTaskCallback);
	}

	@Override
	public void loadMore(Object bottomItemData) {
		if (isBottomReached() == false) {
			if (loadPotdPhotosTask == null) {
				if (lastItemPosition != -1) {
					loadPotdPhotosTask = LoadPotdPhotosTask.createLoadMoreTask(date, lastItemPosition);
					loadPotdPhotosTask.execute(loadPotdPhotosTaskCallback);
				}
			}
		}
	}

	@Override
	public boolean isBottomReached() {
		return isBottomReached;
	}
}
