/*
 * Drives paging of the game photo feed through LoadFeedTask, with at most one task in flight.
 * reloadFeedPage fetches the first page, and requestNextPage fetches the page after
 * lastItemPosition. Each finished task clears loadPhotoFeedTask and updates lastItemPosition from
 * the last item received. It then forwards the list to the listener as a reload or a next page, or
 * forwards null on error.
 */
package mobi.fenririx.mobile.ui.game_of_likes.game;

import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.ui.game_of_likes.GameItem;

class PhotoFeedLoader {

	private LoadFeedTask loadPhotoFeedTask;
	private final OnPhotoFeedLoadedListener onPhotoFeedLoadedListener;
	/**
	 * Position of the last item from the latest successful load. It is null before any load or
	 * after an empty page, and null stops further paging.
	 */
	private Integer lastItemPosition;
	
	public PhotoFeedLoader(OnPhotoFeedLoadedListener onPhotoFeedLoadedListener) {
		this.onPhotoFeedLoadedListener = onPhotoFeedLoadedListener;
	}
	
	public void cancel() {
		if (loadPhotoFeedTask != null) {
			loadPhotoFeedTask.abandon();
			// Clearing the field lets the next reload or page request start a new task at once.
			loadPhotoFeedTask = null;
		}
	}
	
	public void reloadFeedPage() {
		if (loadPhotoFeedTask != null) {
			return;
		}
		loadPhotoFeedTask = new LoadFeedTask();
		loadPhotoFeedTask.execute(reloadPhotoFeedTaskController);
	}

	public void requestNextPage() {
		// Does nothing while a load is running, so duplicate page requests cannot pile up. Also
		// does nothing when there is no position to page from.
		if (loadPhotoFeedTask != null || lastItemPosition == null) {
			return;
		}
		loadPhotoFeedTask = new LoadFeedTask(LoadFeedTask.LOAD_MORE, lastItemPosition);
		loadPhotoFeedTask.execute(loadPhotoFeedTaskController);
	}

	public boolean hasNextPage() {
		return lastItemPosition != null;
	}
	
	public boolean isLoading() {
		return loadPhotoFeedTask != null;
	}
	
	private final CallbackAsyncTask.Callback<LoadFeedTask.Result> loadPhotoFeedTaskController = new CallbackAsyncTask.Callback<LoadFeedTask.Result>() {

		@Override
		public void onFinish(CallbackAsyncTask<LoadFeedTask.Result> task, LoadFeedTask.Result result, Throwable exception) {
			loadPhotoFeedTask = null;
			if (exception == null) {
				final List<GameItem> feed = result.photoFeed;
				// For example, a page whose last item has position 40 makes the next request start
				// from 40. An empty or null page sets null, so hasNextPage turns false.
				lastItemPosition = feed != null && feed.size() > 0 ? feed.get(feed.size() - 1).position : null;
				notifyListener(UpdateType.LOAD_NEXT_PAGE, result.photoFeed);
			}
			else {
				// TODO: process error
				Log.e(exception);
				// On failure lastItemPosition keeps its old value, so the same page can be
				// requested again.
				notifyListener(UpdateType.LOAD_NEXT_PAGE, null);
			}
		}
	};

	private final CallbackAsyncTask.Callback<LoadFeedTask.Result> reloadPhotoFeedTaskController = new CallbackAsyncTask.Callback<LoadFeedTask.Result>() {

		@Override
		public void onFinish(CallbackAsyncTask<LoadFeedTask.Result> task, LoadFeedTask.Result result, Throwable exception) {
			loadPhotoFeedTask = null;
			if (exception == null) {
				final List<GameItem> feed = result.photoFeed;
				lastItemPosition = feed == null || feed.size() <= 0 ? null : feed.get(feed.size() - 1).position;

				notifyListener(UpdateType.RELOAD_PAGE, result.photoFeed);
			}
			else {
				// TODO: process error
				Log.e(exception);
				notifyListener(UpdateType.RELOAD_PAGE, null);
			}
		}
	};

	private void notifyListener(UpdateType type, List<GameItem> photoFeed) {
		if (onPhotoFeedLoadedListener != null) {
			switch (type) {
			case RELOAD_PAGE:
				onPhotoFeedLoadedListener.onPageReloaded(photoFeed);
				break;
			case LOAD_NEXT_PAGE:
				onPhotoFeedLoadedListener.onPageLoaded(photoFeed);
				break;
			}
		}
	}

	public static interface OnPhotoFeedLoadedListener {
		void onPageReloaded(List<GameItem> photoFeed);
		void onPageLoaded(List<GameItem> photoFeed);
	}
	private enum UpdateType {
		RELOAD_PAGE, LOAD_NEXT_PAGE 
	}
}
