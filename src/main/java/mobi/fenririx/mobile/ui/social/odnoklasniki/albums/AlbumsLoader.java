/*
 * Fetches album pages one at a time. requestNextPage starts a LoadAlbumsTask with the anchor saved
 * from the previous page. The callback stores the next anchor and whether more pages remain, then
 * hands the page or the error to the listener. A failed page leaves the anchor unchanged, so the
 * next request retries the same page.
 */
package mobi.fenririx.mobile.ui.social.odnoklasniki.albums;

import java.util.List;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.model.social.odnoklasinki.OdnoklasnikiAlbum;

class AlbumsLoader {

    /**
     * Non-null while a page request is in flight.
     */
    private LoadAlbumsTask loadAlbumsTask;
    /**
     * Null for the first page, which makes LoadAlbumsTask omit the anchor parameter.
     */
    private String pagingAnchor;
    private boolean allAlbumsLoaded;

    private OnAlbumsLoadedListener onAlbumsLoadedListener;

    public void requestNextPage() {
        // Calls made while a page is loading or after the last page are ignored, so repeated calls
        // start at most one request.
        if (loadAlbumsTask == null && !allAlbumsLoaded) {
            loadAlbumsTask = new LoadAlbumsTask(pagingAnchor);
            loadAlbumsTask.execute(loadAlbumsTaskController);
        }
    }

    private final CallbackAsyncTask.Callback<LoadAlbumsTask.Result> loadAlbumsTaskController =
            new CallbackAsyncTask.Callback<LoadAlbumsTask.Result>() {
        @Override
        public void onFinish(CallbackAsyncTask<LoadAlbumsTask.Result> task, LoadAlbumsTask.Result result, Throwable exception) {
            loadAlbumsTask = null;
            if (exception == null) {
                pagingAnchor = result.nextPageAnchor;
                // A reply without hasMore counts as the last page and stops further requests.
                allAlbumsLoaded = !result.hasMore;
            }
            // On failure the listener gets null albums together with the exception.
            notifyListener(result != null ? result.albums : null, exception);
        }
    };

    public void setOnAlbumsLoadedListener(OnAlbumsLoadedListener listener) {
        onAlbumsLoadedListener = listener;
    }

    private void notifyListener(List<OdnoklasnikiAlbum> albums, Throwable exception) {
        if (onAlbumsLoadedListener != null) {
            onAlbumsLoadedListener.onPageLoaded(albums, exception);
        }
    }


    public static interface OnAlbumsLoadedListener {
        public void onPageLoaded(List<OdnoklasnikiAlbum> albums, Throwable exception);
    }
}
