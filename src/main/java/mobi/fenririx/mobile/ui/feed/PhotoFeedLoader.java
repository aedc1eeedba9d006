/*
 * Pages through a photo feed. reloadFeedPage fetches from a fixed first-page URL and
 * requestNextPage fetches from the URL saved from the last result. Each path has its own callback,
 * which records the next-page URL and passes the page to the listener. The single
 * loadPhotoFeedTask field works as a busy flag: while it is non-null, both requests are ignored,
 * so at most one fetch runs at a time. cancel abandons that fetch and clears the field so a new
 * one can start.
 */
package mobi.fenririx.mobile.ui.feed;

import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.model.social.bcam.BCCard;

class PhotoFeedLoader {
    private final OnPhotoFeedLoadedListener onPhotoFeedLoadedListener;
    
    private LoadPhotoFeedTask loadPhotoFeedTask;
    /**
     * It is null until a load returns a non-empty page. It goes back to null when a page comes
     * back empty, which ends paging.
     */
    private String nextPageUrl;
    /**
     * Within this class it is set only in the constructor, so every reload fetches the same first
     * page.
     */
    private String reloadPageUrl;
    
    public interface OnPhotoFeedLoadedListener {
        void onPageReloaded(List<BCCard> photosPage);
        void onPageLoaded(List<BCCard> photosPage);
    }
    
    public PhotoFeedLoader(OnPhotoFeedLoadedListener onPhotoFeedLoadedListener) {
        this.onPhotoFeedLoadedListener = onPhotoFeedLoadedListener;
        this.reloadPageUrl = "http://feed.example/api/v4/feed";
    }

    public void cancel() {
        if (loadPhotoFeedTask != null) {
            loadPhotoFeedTask.abandon();
            // Clearing the field reopens both request methods and makes isLoading return false.
            loadPhotoFeedTask = null;
        }
    }

    public void reloadFeedPage() {
        // A request made while another fetch is in flight is silently dropped, not queued.
        if (loadPhotoFeedTask == null && reloadPageUrl != null) {
            loadPhotoFeedTask = new LoadPhotoFeedTask(reloadPageUrl); 
            // The callback chosen here decides which listener method receives the page.
            loadPhotoFeedTask.execute(reloadPhotoFeedTaskController);
        }
    }
    
    public void requestNextPage() {
        if (loadPhotoFeedTask == null && nextPageUrl != null) {
            loadPhotoFeedTask = new LoadPhotoFeedTask(nextPageUrl); 
            loadPhotoFeedTask.execute(loadPhotoFeedTaskController);
        }
    }

    public boolean hasNextPage() {
        return nextPageUrl != null;
    }

    public boolean isLoading() {
        return loadPhotoFeedTask != null;
    }
    
    private final CallbackAsyncTask.Callback<LoadPhotoFeedTask.Result> loadPhotoFeedTaskController =
    new CallbackAsyncTask.Callback<LoadPhotoFeedTask.Result>() {
        @Override
        public void onFinish(CallbackAsyncTask<LoadPhotoFeedTask.Result> task, LoadPhotoFeedTask.Result result, Throwable error) {
            // The field is cleared before the listener is notified, so a listener that calls
            // requestNextPage from its callback can start the next fetch.
            loadPhotoFeedTask = null;
            
            if (error == null) {
                // Example: a page of 20 cards stores result.nextPageUrl, while an empty page sets
                // nextPageUrl to null so hasNextPage returns false. A null photoFeed leaves the
                // previous URL unchanged, yet it is still passed on as null.
                if (result.photoFeed != null) {
                    nextPageUrl = result.photoFeed.size() > 0 ? result.nextPageUrl : null;
                }
                notifyListener(UpdateType.LOAD_NEXT_PAGE, result.photoFeed);
            } else {
                Log.e(error);
                // On failure the listener gets null, so null covers both an error and a missing
                // page.
                notifyListener(UpdateType.LOAD_NEXT_PAGE, null);
            }
        }
    };
    
    private final CallbackAsyncTask.Callback<LoadPhotoFeedTask.Result> reloadPhotoFeedTaskController =
    new CallbackAsyncTask.Callback<LoadPhotoFeedTask.Result>() {
        @Override
        public void onFinish(CallbackAsyncTask<LoadPhotoFeedTask.Result> task, LoadPhotoFeedTask.Result result, Throwable error) {
            // This mirrors the next-page callback, but it reports through onPageReloaded, and a
            // reload also resets paging from its own result.
            loadPhotoFeedTask = null;
            
            if (error == null) {
                if (result.photoFeed != null) {
                    nextPageUrl = result.photoFeed.size() > 0 ? result.nextPageUrl : null;
                }
                notifyListener(UpdateType.RELOAD_PAGE, result.photoFeed);
            } else {
                Log.e(error);
                notifyListener(UpdateType.RELOAD_PAGE, null);
            }
        }
    };
    
    private enum UpdateType {RELOAD_PAGE, LOAD_NEXT_PAGE};
    /**
     * Maps the update type to the matching listener method. Without a listener, results are
     * dropped.
     */
    private void notifyListener(UpdateType type, List<BCCard> photoFeed) {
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
}
