/*
 * Sends a like or an unlike for one Instagram media id. call() builds the media's likes endpoint
 * with the token in the query string. It chooses POST or DELETE from the like flag and returns the
 * body through StringResult.
 */
package mobi.fenririx.mobile.ui.social.instagram;

import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.StringResult;

/**
 * Likes (POST) or unlikes (DELETE) one Instagram photo for the logged-in user; returns the
 * server's answer.
 */
public class LikeInstagramPhotoCallable implements Callable<String> {

    private final HttpClient httpClient;
    private final String mediaId;
    private final String accessToken;
    private final boolean like;

    public LikeInstagramPhotoCallable(HttpClient httpClient, String mediaId, String accessToken, boolean like) {
        this.httpClient = httpClient;
        this.mediaId = mediaId;
        this.accessToken = accessToken;
        this.like = like;
    }

    @Override
    public String call() throws Exception {
        String url = "https://api.instagram.com/v1/media/" + mediaId + "/likes?access_token=" + accessToken;
        // The same URL serves both actions; only the HTTP method differs.
        HttpUriRequest request = like ? new HttpPost(url) : new HttpDelete(url);
        return httpClient.execute(request, new StringResult());
    }
}
