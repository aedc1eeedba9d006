package mobi.fenririx.mobile.model.social.bcam;

import java.util.ArrayList;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.instagram.Instagram;
import mobi.fenririx.mobile.ui.social.instagram.LikeInstagramPhotoCallable;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Likes or unlikes one card on the server, then mirrors the change to Instagram for each Instagram
 * share of the card when an Instagram token is stored. A like is a form POST that carries a
 * skip_timeline flag; an unlike is a DELETE on the same likes URL. The external step runs only
 * after the main request returns without an exception.
 */
class LikeCardTask extends CallbackAsyncTask<Void> {
	private final BCCard card;
	private final boolean newLike;
	/**
	 * Set true in the constructor, so the skip_timeline field goes with every like POST.
	 */
	private boolean addSkipTimeLine;
	private final Auth auth;
	private boolean skipTimeline;

	public LikeCardTask(BCCard card, boolean newLike, boolean skipFacebookTimeline, Auth auth) {
		this.card = card;
		this.newLike = newLike;
		this.addSkipTimeLine = true;
		this.skipTimeline = skipFacebookTimeline;
		this.auth = auth;
	}

	public BCCard getCard() {
		return card;
	}

	public boolean getNewLike() {
		return newLike;
	}

	@Override
	protected Void doTask() throws Exception {
		// ---- PHANTOM AUTH ----
		if (!auth.isLoggedIn()) {
			auth.doPhantomLogIn();
		}
		final ApiResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>();

		final String url = "https://photos.example/api/v4/cards/" + card.id + "/likes";

		final RequestType requestType;
		if (newLike) {
			requestType = RequestType.POST;
		} else {
			requestType = RequestType.DELETE;
		}

		switch (requestType) {
		case POST:
			final DefaultHttpClient client = App.getHttpClient().client();
			final HttpPost httppost = new HttpPost(url);

			if (addSkipTimeLine) {
				// Add your data
				final ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				// Sent as "1" or "0" from the skipFacebookTimeline argument.
				postParameters.add(new BasicNameValuePair("skip_timeline", Integer.toString(skipTimeline ? 1 : 0)));

				// Encoding the POST params
				final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);

				httppost.setEntity(formEntity);
			}

			client.execute(httppost, responseHandler);
			break;

		case DELETE:
			App.getHttpClient().executeDelete(url, responseHandler);
			break;
		}

		// Not reached if the main request throws, so Instagram is changed only after the server
		// call succeeds.
		processExternalLikes();

		return null;
	}

	/**
	 * Shares of other types are ignored, and nothing is done without a stored Instagram token.
	 */
	private void processExternalLikes() {
		ShareInfo[] shareInfos = card.shareInfos;
		if (shareInfos != null) {
			for (ShareInfo shareInfo : shareInfos) {
				if (shareInfo.type == ShareInfo.Type.INSTAGRAM) {
					// TODO make it common for all auths
					Instagram instagram = Instagram.instance(App.context());
					String instagramAccessToken = instagram.getToken();
					if (instagramAccessToken != null) {
						LikeInstagramPhotoCallable likeInstagramPhotoCallable = new LikeInstagramPhotoCallable(App.getHttpClient(),
								shareInfo.shareId, instagramAccessToken, newLike);
						try {
							// Errors from Instagram are swallowed so they cannot fail a like that
							// already succeeded on the server.
							likeInstagramPhotoCallable.call();
						} catch (Throwable e) {
						}
					}
				}
			}
		}
	}

	private enum RequestType {
		POST, DELETE
	}
}
