/*
 * Pages through the signed-in user's Facebook albums, running one background request at a time.
 * update builds the first page URL from an access token, abandons any request still running and
 * starts a fetch. requestNextPage starts a fetch only when none is running and a next URL is
 * known. The task callback clears the running task, stores the next page URL and hands the page or
 * the error to the one registered listener.
 */
package mobi.fenririx.mobile.ui.social.facebook.albums;

import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.model.social.facebook.FacebookAlbum;

/**
 * Albums are requested page by page from Facebook.
 * It allows us not to request all albums at once. 
 */
public class AlbumsLoader {

    /**
     * Null means no fetch is running, which is the condition requestNextPage checks before
     * starting one.
     */
    private LoadAlbumsTask loadAlbumsTask;
    private String nextPageUrl;
    private OnAlbumsLoadedListener onAlbumsLoadedListener;

    public void update(String accessToken) {
        nextPageUrl = "https://graph.facebook.com/me/albums?access_token=" + accessToken;
        if (loadAlbumsTask != null) {
            loadAlbumsTask.abandon();
            loadAlbumsTask = null;
        }
        requestNextPage();
    }

    public void requestNextPage() {
        if (loadAlbumsTask == null && nextPageUrl != null) {
            loadAlbumsTask = new LoadAlbumsTask(nextPageUrl);
            loadAlbumsTask.execute(loadAlbumsTaskController);
        }
    }

    private final CallbackAsyncTask.Callback<LoadAlbumsTask.Result> loadAlbumsTaskController = new CallbackAsyncTask.Callback<LoadAlbumsTask.Result>() {
        @Override
        public void onFinish(CallbackAsyncTask<LoadAlbumsTask.Result> task, LoadAlbumsTask.Result result, Throwable e) {
            loadAlbumsTask = null;
            if (e == null) {
                // An empty page ends paging by clearing the URL, so later requestNextPage calls do
                // nothing even if the result carried a next URL.
                nextPageUrl = result.albums.size() > 0 ? result.nextPageUrl : null;
                notifyListener(result.albums, e);
            } else {
                // nextPageUrl is left unchanged on error, so the next requestNextPage call fetches
                // the same page again.
                Log.e(e);
                notifyListener(null, e);
            }
        }
    };

    public void setOnAlbumsLoadedListener(OnAlbumsLoadedListener onAlbumsLoadedListener) {
        this.onAlbumsLoadedListener = onAlbumsLoadedListener;
    }

    private void notifyListener(List<FacebookAlbum> albums, Throwable e) {
        if (onAlbumsLoadedListener != null) {
            onAlbumsLoadedListener.onPageLoaded(albums, e);
        }
    }

    public interface OnAlbumsLoadedListener {
        void onPageLoaded(List<FacebookAlbum> albums, Throwable e);
    }
}
