/*
 * Sends a "disliked" status for one card to the card's likes endpoint as a form-encoded POST. It
 * logs in as a phantom user first when the Auth reports no login, and it returns nothing, so
 * callers learn only whether it succeeded or threw.
 */
package mobi.fenririx.mobile.model.social.bcam;

import java.util.ArrayList;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.auth.Auth;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class DislikeCardTask extends CallbackAsyncTask<Void> {
	private final Auth auth;
	private final String cardId;

	public DislikeCardTask(String cardId, Auth auth) {
		this.auth = auth;
		this.cardId = cardId;
	}

	public String getCardId() {
		return cardId;
	}

	@Override
	protected Void doTask() throws Exception {
		// ---- PHANTOM AUTH ----
		if (!auth.isLoggedIn()) {
			auth.doPhantomLogIn();
		}
		final ApiResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>();

		final String url = "https://photos.example/api/v4/cards/" + cardId + "/likes";


		final DefaultHttpClient client = App.getHttpClient().client();
		final HttpPost httppost = new HttpPost(url);

		// Add your data
		final ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		// The only form field is status=disliked; the card itself is identified by its id in the
		// URL path.
		postParameters.add(new BasicNameValuePair("status", "disliked"));

		// Encoding the POST params
		final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);

		httppost.setEntity(formEntity);

		// The response is passed to ApiResponseHandler, and any exception from execute leaves
		// doTask.
		client.execute(httppost, responseHandler);
		return null;
	}
}
