/*
 * Downloads the likes JSON and streams through it, picking the "user" objects out of data.likes.
 * When someone is logged in, it also fetches that account's followings and marks which of the
 * liked users are already followed. The result wraps the users in parse order. A top-level "error"
 * field aborts the task with an IOException.
 */
package mobi.fenririx.mobile.ui.feed.likes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.bcam.BCUser;

import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class LoadDataTask extends CallbackAsyncTask<LoadDataTask.Result> {

	public static class Result {
		List<BCUser> itemsList;

		Result(final List<BCUser> itemsList) {
			this.itemsList = itemsList;
		}
	}

	private String url;

	public LoadDataTask(final String url) {
		this.url = url;
	}

	@Override
	protected Result doTask() throws Exception {
		final String response = App.getHttpClient().execute(url, new StringResult());
		final JsonParser parser = new JsonFactory().createJsonParser(response);

		List<BCUser> itemsList = new ArrayList<BCUser>();

		// Moves onto the top-level START_OBJECT; nextValue then walks its fields until that
		// object's END_OBJECT or the end of input.
		parser.nextToken();
		JsonToken token;
		while ((token = parser.nextValue()) != JsonToken.END_OBJECT && token != null) {
			String name = parser.getCurrentName();
			if (name != null) {
				if (name.equals("data")) {
					// Inside "data", every field other than "likes" is skipped whole.
					while (parser.nextValue() != JsonToken.END_OBJECT) {
						String key = parser.getCurrentName();
						if ("likes".equals(key)) {
							// Each array element is an object whose "user" field becomes a BCUser
							// while its other fields are skipped; {"user":{...},"created":...}
							// yields one user.
							while (parser.nextToken() != JsonToken.END_ARRAY) {
								while (parser.nextValue() != JsonToken.END_OBJECT) {
									String field = parser.getCurrentName();
									if ("user".equals(field)) {
										itemsList.add(new BCUser(parser));
									} else {
										parser.skipChildren();
									}
								}
							}
						} else {
							parser.skipChildren();
						}
					}
				} else if (name.equals("error")) {
					Log.d(parser.getCurrentToken().toString());
					// Users parsed before the error are discarded, because the whole task fails.
					throw new IOException("Server returned error: " + parser.getText());
				} else {
					parser.skipChildren();
				}
			}
		}

		// Runs after parsing; an IOException here also fails the whole task.
		final List<BCUser> followings = loadFollowings();

		if (followings != null) {
			for (BCUser user : itemsList) {
				// R_NONE is filled in only when followings are known; when logged out the relation
				// stays null, which hides the follow button.
				if (user.relationTo == null) {
					user.relationTo = BCUser.Relation.R_NONE;
				}

				// Each liked user is compared with every following until the first uid match.
				for (BCUser following : followings) {
					if (user.uid.equals(following.uid)) {
						user.relationTo = BCUser.Relation.R_FOLLOWED;
						break;
					}
				}
			}
		}

		return new Result(itemsList);
	}

	/**
	 * Reads values until END_ARRAY, builds a user from each START_OBJECT and ignores scalar
	 * values.
	 */
	private final DataParser<List<BCUser>> parser = new DataParser<List<BCUser>>() {

		@Override
		public List<BCUser> parse(JsonParser parser) throws IOException {
			List<BCUser> itemsList = new ArrayList<BCUser>();
			while (parser.nextValue() != JsonToken.END_ARRAY) {
				if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
					itemsList.add(new BCUser(parser));
				}
			}
			return itemsList;
		}
	};

	private List<BCUser> loadFollowings() throws IOException {
		final Auth auth = App.getAuthStatic();

		if (auth.isLoggedIn()) {
			// Requests the followings of the logged-in account, not of the liked users.
			final String url = "https://photoshare.example/api/v4/users/" + auth.getUserId() + "/followings";
			final ResponseHandler<List<BCUser>> responseHandler = new ApiResponseHandler<List<BCUser>>(parser);
			return App.getHttpClient().execute(url, responseHandler);
		} else {
			return null;
		}

	}

}
