/*
 * Fetches one user's record from the server on a background task and turns the JSON answer into a
 * BCUser: the response handler gets an anonymous DataParser, which builds the user straight from
 * the parser.
 */
package mobi.fenririx.mobile.model.social.bcam;

import java.io.IOException;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;

import org.codehaus.jackson.JsonParser;

/**
 * Loads one user's profile; relations in it are seen from the logged-in user.
 */
public class LoadProfileTask extends CallbackAsyncTask<BCUser> {

	private final String userId;
	private final HttpClient httpClient;

	public LoadProfileTask(String userId, HttpClient httpClient) {
		this.userId = userId;
		this.httpClient = httpClient;
	}

	@Override
	protected BCUser doTask() throws Exception {
		// userId goes into the path unencoded; Profile passes the decimal id of the logged-in
		// user.
		String url = "https://photos.example/api/v4/users/" + userId;
		return httpClient.execute(url, new ApiResponseHandler<BCUser>(new DataParser<BCUser>() {
			@Override
			public BCUser parse(JsonParser parser) throws IOException {
				return new BCUser(parser);
			}
		}));
	}
}
