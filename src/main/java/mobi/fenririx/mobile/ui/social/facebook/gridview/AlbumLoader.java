/*
 * Loads one album's photos page by page and hands each page to a listener. The constructor builds
 * the first page URL from the album id and access token. Each requestNextPage starts one
 * CallbackAsyncTask for the stored URL. On completion, the task reference is cleared, the next URL
 * is updated and the listener is told. The nested parser turns each response into a Page.
 */
package mobi.fenririx.mobile.ui.social.facebook.gridview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.JsonResponseHandler;
import mobi.fenririx.mobile.model.social.facebook.FacebookPhoto;

/**
 * Pages the photos of one album from the Graph API: {"data":[{"id","source"}],
 * "paging":{"next":url}}. One page loads at a time; a failed page is asked again by the next
 * request, and paging ends with the last page.
 */
class AlbumLoader {

    public interface OnPhotosLoadedListener {
        void onPageLoaded(List<FacebookPhoto> photos, Throwable e);
    }

    private final HttpClient httpClient;
    /**
     * URL of the page to load next; null once paging has ended, which turns requestNextPage into a
     * no-op.
     */
    private String nextPageUrl;
    /**
     * Non-null exactly while a page is loading; it guards against parallel requests and backs
     * isLoading.
     */
    private CallbackAsyncTask<Page> task;
    private OnPhotosLoadedListener onPhotosLoadedListener;

    private static class Page {
        final List<FacebookPhoto> photos = new ArrayList<FacebookPhoto>();
        String nextPageUrl;
    }

    public AlbumLoader(HttpClient httpClient, String albumId, String accessToken) {
        this.httpClient = httpClient;
        // The token goes in the query string, and following "next" links afterwards carries it on.
        nextPageUrl = "https://graph.facebook.com/" + albumId + "/photos?access_token=" + accessToken;
    }

    public void setOnPhotosLoadedListener(OnPhotosLoadedListener onPhotosLoadedListener) {
        this.onPhotosLoadedListener = onPhotosLoadedListener;
    }

    public boolean isLoading() {
        return task != null;
    }

    public void requestNextPage() {
        // Ignores calls while a page is in flight, so scroll listeners can call this on every
        // event without starting duplicate loads.
        if (task != null || nextPageUrl == null) {
            return;
        }
        // Copied into a final local so the background task reads the URL this call chose, even if
        // nextPageUrl changes later.
        final String url = nextPageUrl;
        task = new CallbackAsyncTask<Page>() {
            @Override
            protected Page doTask() throws Exception {
                return httpClient.execute(url, JsonResponseHandler.create(parser));
            }
        };
        task.execute(new CallbackAsyncTask.Callback<Page>() {
            @Override
            public void onFinish(CallbackAsyncTask<Page> finishedTask, Page page, Throwable e) {
                // Cleared before the listener runs, so the listener can ask for the next page
                // straight away.
                task = null;
                if (e == null) {
                    // A failure leaves nextPageUrl as it was, so the next request retries the same
                    // page. An empty page ends paging even if it has a "next" link. Example: 25
                    // photos plus a next link continue paging; 0 photos give null.
                    nextPageUrl = page.photos.isEmpty() ? null : page.nextPageUrl;
                }
                if (onPhotosLoadedListener != null) {
                    // Passes null photos when no page came back, so the listener must check the
                    // error first.
                    onPhotosLoadedListener.onPageLoaded(page != null ? page.photos : null, e);
                }
            }
        });
    }

    private final JsonResponseHandler.Parser<Page> parser = new JsonResponseHandler.Parser<Page>() {
        @Override
        public Page parse(JsonParser parser) throws IOException {
            Page page = new Page();
            for (parser.nextToken(); parser.nextValue() != JsonToken.END_OBJECT; ) {
                String name = parser.getCurrentName();
                if (name.equals("data")) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        FacebookPhoto photo = new FacebookPhoto();
                        while (parser.nextValue() != JsonToken.END_OBJECT) {
                            if ("id".equals(parser.getCurrentName())) {
                                photo.id = parser.getText();
                            } else if ("source".equals(parser.getCurrentName())) {
                                photo.source = parser.getText();
                            }
                            // Skips nested values such as arrays or objects under other photo
                            // fields, keeping the loop at the photo object's level; after reading
                            // a plain value it does nothing.
                            parser.skipChildren();
                        }
                        page.photos.add(photo);
                    }
                } else if (name.equals("paging")) {
                    while (parser.nextValue() != JsonToken.END_OBJECT) {
                        if ("next".equals(parser.getCurrentName())) {
                            page.nextPageUrl = parser.getText();
                        }
                        parser.skipChildren();
                    }
                } else {
                    parser.skipChildren();
                }
            }
            return page;
        }
    };
}
