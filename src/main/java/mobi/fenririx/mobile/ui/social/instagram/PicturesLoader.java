/*
 * Pages the user's recent Instagram media and hands each page to a listener. setAccessToken sets
 * the first-page URL, and requestNextPage starts one CallbackAsyncTask for the stored URL. When
 * the task finishes, the task is cleared, the next URL is taken from "pagination" and the listener
 * is told. The nested parser and parsePicture turn the JSON into Page and InstagramPicture
 * objects.
 */
package mobi.fenririx.mobile.ui.social.instagram;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.JsonResponseHandler;
import mobi.fenririx.mobile.model.social.instagram.InstagramPicture;

/**
 * Pages the logged-in user's Instagram media: {"data":[{"id","images":{"standard_resolution":
 * {"url"}}}], "pagination":{"next_url"}}. Nothing is asked before a token is set; one page loads at
 * a time, a failed page is asked again by the next request, and paging ends with the last page. A
 * new token starts again from the first page.
 */
class PicturesLoader {

    public interface OnPhotosLoadedListener {
        void onPageLoaded(List<InstagramPicture> photos, Throwable error);
    }

    private static class Page {
        final List<InstagramPicture> pictures = new ArrayList<InstagramPicture>();
        String nextPageUrl;
    }

    private final HttpClient httpClient;
    private String accessToken;
    /**
     * Null both before any token and after the last page; either way requestNextPage does nothing.
     */
    private String nextPageUrl;
    /**
     * Non-null exactly while a page loads; it blocks parallel requests and backs isLoading.
     */
    private CallbackAsyncTask<Page> task;
    private OnPhotosLoadedListener onPhotosLoadedListener;

    public PicturesLoader(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void setOnPhotosLoadedListener(OnPhotosLoadedListener onPhotosLoadedListener) {
        this.onPhotosLoadedListener = onPhotosLoadedListener;
    }

    public void setAccessToken(String accessToken) {
        // Null and the current token are both ignored, so calling this again with the same token
        // keeps the paging position.
        if (accessToken != null && !accessToken.equals(this.accessToken)) {
            this.accessToken = accessToken;
            nextPageUrl = "https://api.instagram.com/v1/users/self/media/recent?access_token=" + accessToken;
            // Drops the load started with the old token so it is not mistaken for the new
            // account's pages, and clears the guard so the next request can start the first page.
            if (task != null) {
                task.abandon();
                task = null;
            }
        }
    }

    public boolean isLoading() {
        return task != null;
    }

    public void requestNextPage() {
        if (task != null || nextPageUrl == null) {
            return;
        }
        // Copied into a final local so the background task uses the URL chosen by this call.
        final String url = nextPageUrl;
        task = new CallbackAsyncTask<Page>() {
            @Override
            protected Page doTask() throws Exception {
                return httpClient.execute(url, JsonResponseHandler.create(parser));
            }
        };
        task.execute(new CallbackAsyncTask.Callback<Page>() {
            @Override
            public void onFinish(CallbackAsyncTask<Page> finishedTask, Page page, Throwable error) {
                // Cleared before the listener runs, so the listener may request another page
                // immediately.
                task = null;
                if (error == null) {
                    // Paging ends only when "next_url" is missing, which leaves null; an empty
                    // page keeps going if a link is given. On failure the URL is kept, so the next
                    // request retries it.
                    nextPageUrl = page.nextPageUrl;
                }
                if (onPhotosLoadedListener != null) {
                    // Photos are null when no page came back, so the listener checks the error
                    // first.
                    onPhotosLoadedListener.onPageLoaded(page != null ? page.pictures : null, error);
                }
            }
        });
    }

    private final JsonResponseHandler.Parser<Page> parser = new JsonResponseHandler.Parser<Page>() {
        @Override
        public Page parse(JsonParser parser) throws IOException {
            Page page = new Page();
            // The first nextToken enters the root object, then nextValue steps through its
            // top-level fields until it closes.
            for (parser.nextToken(); parser.nextValue() != JsonToken.END_OBJECT; ) {
                String name = parser.getCurrentName();
                if (name.equals("data")) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        page.pictures.add(parsePicture(parser));
                    }
                } else if (name.equals("pagination")) {
                    while (parser.nextValue() != JsonToken.END_OBJECT) {
                        if ("next_url".equals(parser.getCurrentName())) {
                            page.nextPageUrl = parser.getText();
                        }
                        // Skips nested values inside "pagination" so reading stays at that
                        // object's level.
                        parser.skipChildren();
                    }
                } else {
                    parser.skipChildren();
                }
            }
            return page;
        }
    };

    /**
     * Reads one media object whose opening brace is current and returns with its closing brace
     * current. Example: {"id":"7","images":{"standard_resolution":{"url":"u"}}} gives id "7" and
     * standardResolution "u". Other fields, other image sizes and other keys inside
     * standard_resolution are skipped with their children.
     */
    private static InstagramPicture parsePicture(JsonParser parser) throws IOException {
        InstagramPicture picture = new InstagramPicture();
        while (parser.nextValue() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            if (name.equals("id")) {
                picture.id = parser.getText();
            } else if (name.equals("images")) {
                while (parser.nextValue() != JsonToken.END_OBJECT) {
                    if ("standard_resolution".equals(parser.getCurrentName())) {
                        while (parser.nextValue() != JsonToken.END_OBJECT) {
                            if ("url".equals(parser.getCurrentName())) {
                                picture.standardResolution = parser.getText();
                            }
                            parser.skipChildren();
                        }
                    } else {
                        parser.skipChildren();
                    }
                }
            } else {
                parser.skipChildren();
            }
        }
        return picture;
    }
}
