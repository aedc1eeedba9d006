package mobi.fenririx.mobile.model.social.bcam;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.auth.Auth;

/**
 * Follows (POST) or unfollows (DELETE) a user as the logged-in user, after a phantom log-in when
 * nobody is logged in. The result is the envelope's error code, 0; an error is thrown.
 */
public class FollowUserTask extends CallbackAsyncTask<Integer> {

	public enum RelationAction {
		RELATION_FOLLOW, RELATION_UNFOLLOW
	}

	private final String userUid;
	private final RelationAction action;
	private final Auth auth;
	private final HttpClient httpClient;

	public FollowUserTask(String userUid, RelationAction action, Auth auth, HttpClient httpClient) {
		this.userUid = userUid;
		this.action = action;
		this.auth = auth;
		this.httpClient = httpClient;
	}

	@Override
	protected Integer doTask() throws Exception {
		if (!auth.isLoggedIn()) {
			auth.doPhantomLogIn();
		}
		String url = "https://photos.example/api/v4/users/" + userUid + "/followers";
		if (action == RelationAction.RELATION_FOLLOW) {
			httpClient.executePost(url, new ApiResponseHandler<Void>());
		} else {
			httpClient.executeDelete(url, new ApiResponseHandler<Void>());
		}
		return 0;
	}
}
