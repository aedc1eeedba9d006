/*
 * Keeps the paging state for one album. requestNextPage starts at most one background request at a
 * time, from the offset reached so far, and its callback updates offset and allLoaded before
 * handing the page to the listener. task doubles as the busy flag that isLoading reports, and the
 * static parser maps each photo object through parsePhoto, keeping only the id and the four size
 * URLs.
 */
package mobi.fenririx.mobile.ui.social.vkontakte.photos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.results.JsonResponseHandler;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.vkontakte.Vkontakte;
import mobi.fenririx.mobile.model.social.vkontakte.VkontaktePhoto;

/**
 * Pages the photos of one album with the VK API's photos.get, PAGE_SIZE at a time:
 * {"response":[{"pid","src","src_big","src_xbig","src_xxbig"}]} or {"error":{"error_msg"}}. A short
 * page is the last. A failed page is reported as an empty one and asked again by the next request.
 */
class AlbumLoader {

    public interface OnPhotosLoadedListener {
        void onPageLoaded(List<VkontaktePhoto> photos);
    }

    private static final int PAGE_SIZE = 100;

    private final String userId;
    private final String albumId;
    private final String accessToken;
    /**
     * Count of photos received so far, used as the next request's offset; a failed page leaves it
     * unchanged.
     */
    private int offset;
    /**
     * Set once a page comes back shorter than PAGE_SIZE; from then on requestNextPage does
     * nothing.
     */
    private boolean allLoaded;
    private CallbackAsyncTask<List<VkontaktePhoto>> task;
    private OnPhotosLoadedListener onPhotosLoadedListener;

    public AlbumLoader(String userId, String albumId, String accessToken) {
        this.userId = userId;
        this.albumId = albumId;
        this.accessToken = accessToken;
    }

    public void setOnPhotosLoadedListener(OnPhotosLoadedListener onPhotosLoadedListener) {
        this.onPhotosLoadedListener = onPhotosLoadedListener;
    }

    public boolean isLoading() {
        return task != null;
    }

    public void requestNextPage() {
        // A call made while a request is running is dropped, not queued; the caller has to ask
        // again after the page arrives.
        if (task != null || allLoaded) {
            return;
        }
        final String url = "https://api.vk.com/method/photos.get?owner_id=" + userId + "&album_id=" + albumId
                + "&offset=" + offset + "&count=" + PAGE_SIZE + "&access_token=" + accessToken;
        task = new CallbackAsyncTask<List<VkontaktePhoto>>() {
            @Override
            protected List<VkontaktePhoto> doTask() throws Exception {
                return App.getHttpClient().execute(url, JsonResponseHandler.create(parser));
            }
        };
        task.execute(new CallbackAsyncTask.Callback<List<VkontaktePhoto>>() {
            @Override
            public void onFinish(CallbackAsyncTask<List<VkontaktePhoto>> finishedTask, List<VkontaktePhoto> photos, Throwable e) {
                // Cleared before the listener runs, so onPageLoaded can call requestNextPage
                // straight away without the call being ignored as still loading.
                task = null;
                if (e == null) {
                    // For example, an album of 250 photos arrives as pages of 100, 100 and 50;
                    // offset ends at 250 and the page of 50 marks the end. With exactly 200
                    // photos, a third request returns 0 photos, which sets allLoaded and hands the
                    // listener an empty page.
                    offset += photos.size();
                    allLoaded = photos.size() < PAGE_SIZE;
                } else {
                    Log.e(e);
                    photos = new ArrayList<VkontaktePhoto>();
                }
                // With no listener the page is dropped, but offset has still advanced, so those
                // photos are not fetched again.
                if (onPhotosLoadedListener != null) {
                    onPhotosLoadedListener.onPageLoaded(photos);
                }
            }
        });
    }

    private static final JsonResponseHandler.Parser<List<VkontaktePhoto>> parser = Vkontakte.responseParser(
            new JsonResponseHandler.Parser<VkontaktePhoto>() {
                @Override
                public VkontaktePhoto parse(JsonParser parser) throws IOException {
                    return parsePhoto(parser);
                }
            });

    private static VkontaktePhoto parsePhoto(JsonParser parser) throws IOException {
        VkontaktePhoto photo = new VkontaktePhoto();
        while (parser.nextValue() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            if (name.equals("pid")) {
                photo.id = parser.getText();
            } else if (name.equals("src")) {
                photo.src = parser.getText();
            } else if (name.equals("src_big")) {
                photo.srcBig = parser.getText();
            } else if (name.equals("src_xbig")) {
                photo.srcXbig = parser.getText();
            } else if (name.equals("src_xxbig")) {
                photo.srcXxbig = parser.getText();
            } else {
                // Unknown fields are skipped together with their nested content, which keeps the
                // loop from stopping at an inner object's END_OBJECT.
                parser.skipChildren();
            }
        }
        return photo;
    }
}
