/*
 * Pages through a Graph FQL multiquery of newsfeed posts with photo or album attachments, plus the
 * profiles of their authors, and delivers each page to a listener as a list of BCCard.
 * setAccessToken must run first to build the reload URL. reloadFeedPage fetches that first page,
 * and requestNextPage follows the next-page URL taken from the last result. At most one
 * LoadPhotoFeedTask is held at a time, and each finish callback clears it before notifying, so the
 * next request can start.
 */
package mobi.fenririx.mobile.ui.feed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.model.social.bcam.BCCard;

class FBPhotoFeedLoader
{
	public interface OnPhotoFeedLoadedListener
	{
		void onPageLoaded(List<BCCard> photoFeed);
		void onPageReloaded(List<BCCard> photoFeed);
	}

	private LoadPhotoFeedTask loadPhotoFeedTask;

	private String reloadPageUrl;
	private String nextPageUrl;

	private final OnPhotoFeedLoadedListener onPhotoFeedLoadedListener;


	public FBPhotoFeedLoader(OnPhotoFeedLoadedListener listener)
	{
		onPhotoFeedLoadedListener = listener;
	}

	public void setAccessToken(String accessToken)
	{
		String query = "{\"myfeed\": \"SELECT post_id, actor_id, target_id, message, description, attachment, comments.count, likes.count, likes.user_likes, created_time, updated_time FROM stream WHERE filter_key in (SELECT filter_key FROM stream_filter WHERE uid=me() AND type='newsfeed') AND (attachment.fb_object_type = 'photo' OR attachment.fb_object_type = 'album') limit 30\",  \"users\" : \"SELECT id, name, url, pic FROM profile WHERE id IN (SELECT actor_id FROM #myfeed)\"}";
		try {
			// If encoding fails, the raw query is kept and the problem is only logged.
			query = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d("Can't encode multiquery URL for FBPhotoFeedLoader. "+e.getMessage());
		}
		reloadPageUrl = "https://graph.facebook.com/fql?q=" + query + "&access_token=" + accessToken;
	}

	public void cancel()
	{
		if (loadPhotoFeedTask != null) {
			loadPhotoFeedTask.abandon();
			loadPhotoFeedTask = null;
		}
	}

	public void reloadFeedPage()
	{
		// Does nothing while a load is running or before setAccessToken, so repeated calls cannot
		// start parallel loads.
		if (loadPhotoFeedTask == null && reloadPageUrl != null) {
			loadPhotoFeedTask = new LoadPhotoFeedTask(reloadPageUrl);
			loadPhotoFeedTask.execute(reloadPhotoFeedTaskController);
		}
	}

	public void requestNextPage()
	{
		if (loadPhotoFeedTask == null && nextPageUrl != null) {
			loadPhotoFeedTask = new LoadPhotoFeedTask(nextPageUrl);
			loadPhotoFeedTask.execute(loadPhotoFeedTaskController);
		}
	}

	public boolean hasNextPage()
	{
		return nextPageUrl != null;
	}

	public boolean isLoading()
	{
		return loadPhotoFeedTask != null;
	}

	private void notifyListener(UpdateType updateType, List<BCCard> photoFeed)
	{
		if (onPhotoFeedLoadedListener != null) {
			switch (updateType) {
			case RELOAD_PAGE:
				onPhotoFeedLoadedListener.onPageReloaded(photoFeed);
				break;
			case LOAD_NEXT_PAGE:
				onPhotoFeedLoadedListener.onPageLoaded(photoFeed);
				break;
			}
		}
	}

	private final CallbackAsyncTask.Callback<LoadPhotoFeedTask.Result> loadPhotoFeedTaskController = new CallbackAsyncTask.Callback<LoadPhotoFeedTask.Result>()
	{
		@Override
		public void onFinish(CallbackAsyncTask<LoadPhotoFeedTask.Result> task, LoadPhotoFeedTask.Result result, Throwable exception)
		{
			loadPhotoFeedTask = null;
			if (exception == null) {
				if (result.photoFeed != null) {
					// An empty page ends paging: nextPageUrl becomes null and hasNextPage turns
					// false. A null feed leaves the old next-page URL in place.
					nextPageUrl = (result.photoFeed.size() > 0) ? result.nextPageUrl : null;
				}
				notifyListener(UpdateType.LOAD_NEXT_PAGE, result.photoFeed);
			} else {
				Log.e(exception);
				// On failure the listener receives null rather than a list, which sets it apart
				// from an empty page.
				notifyListener(UpdateType.LOAD_NEXT_PAGE, null);
			}
		}
	};

	private final CallbackAsyncTask.Callback<LoadPhotoFeedTask.Result> reloadPhotoFeedTaskController = new CallbackAsyncTask.Callback<LoadPhotoFeedTask.Result>()
	{
		@Override
		public void onFinish(CallbackAsyncTask<LoadPhotoFeedTask.Result> task, LoadPhotoFeedTask.Result result, Throwable exception)
		{
			loadPhotoFeedTask = null;
			if (exception == null) {
				if (result.photoFeed != null) {
					// Same paging rule as the next-page callback; only the listener method
					// differs.
					nextPageUrl = (result.photoFeed.size() > 0) ? result.nextPageUrl : null;
				}
				notifyListener(UpdateType.RELOAD_PAGE, result.photoFeed);
			} else {
				Log.e(exception);
				notifyListener(UpdateType.RELOAD_PAGE, null);
			}
		}
	};

	/**
	 * Picks which listener method notifyListener calls; the two callbacks differ only in this
	 * value.
	 */
	private enum UpdateType { RELOAD_PAGE, LOAD_NEXT_PAGE }
}
