/*
 * Follows or unfollows one tag for the current user. It logs in as a phantom user first if needed,
 * then follows with a POST that passes the tag as a query parameter, or unfollows with a DELETE
 * that puts the tag in the path.
 */
package mobi.fenririx.mobile.model.social.bcam;

import android.net.Uri;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.auth.Auth;

public class FollowTagTask extends CallbackAsyncTask<Void> {
	private final Auth auth;
	private final boolean follow;
	private final String tag;

	public FollowTagTask(Auth auth, String tag, boolean follow) {
		this.auth = auth;
		this.follow = follow;
		this.tag = tag;
	}

	/**
	 * Lets a callback tell which direction the request was made in.
	 */
	public boolean getFollowValue() {
		return follow;
	}


	@Override
	protected Void doTask() throws Exception {
		// ---- PHANTOM AUTH ----
		if (!auth.isLoggedIn()) {
			auth.doPhantomLogIn();
		}
		final ApiResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>();

		String url;
		if (follow) {
			// Uri.encode escapes the tag, so spaces or '#' cannot break the query string.
			url = "https://photos.example/api/v4/me/subscriptions?tags=" + Uri.encode(tag);
			App.getHttpClient().executePost(url, responseHandler);
		} else {
			// The DELETE names the subscription by its encoded tag in the path.
			url = "https://photos.example/api/v4/me/subscriptions/" + Uri.encode(tag);
			App.getHttpClient().executeDelete(url, responseHandler);
		}

		return null;
	}
}
