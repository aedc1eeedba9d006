/*
 * Fetches one page of up to 21 liked cards for a user over HTTP and parses it into BCCard objects.
 * doTask builds the request URL and hands a parser chain to the shared HTTP client; dataParser
 * stores the cards in parsedItems, which doTask then returns. A null lastLoadedPhoto means a
 * first-page request, otherwise the query asks for cards older than that card id.
 */
package mobi.fenririx.mobile.ui.profile.likes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.api.ResponseParserDefault;
import mobi.fenririx.mobile.model.social.bcam.BCCard;

import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class UserLikesLoadTask extends CallbackAsyncTask<List<BCCard>> {

	private final String userId;
	private final String lastLoadedPhoto;

	public UserLikesLoadTask(String userId) {
		this(userId, null);
	}

	public UserLikesLoadTask(String userId, String lastLoadedPhoto) {
		this.userId = userId;
		this.lastLoadedPhoto = lastLoadedPhoto;
	}

	public boolean isRequestUpdate() {
		return (lastLoadedPhoto == null);
	}

	private List<BCCard> parsedItems;

	private final DataParser<Void> dataParser = new DataParser<Void>() {

		public Void parse(JsonParser jp) throws IOException {
			parsedItems = new ArrayList<BCCard>();

			// Each step moves to the next value and lets the BCCard constructor read that card
			// from the parser; the loop ends at the array's closing token.
			while (jp.nextValue() != JsonToken.END_ARRAY) {

				BCCard item = new BCCard(jp);
				parsedItems.add(item);
			}

			return null;
		}
	};

	@Override
	protected List<BCCard> doTask() throws Exception {

		// With a cursor such as c9 the query becomes max_results=21 plus card_id=c9 and
		// type=older_than; without one only max_results is sent.
		String url = "http://photos.example/api/v4/users/" + userId + "/liked"
				+ "?max_results=21" + (lastLoadedPhoto != null ? "&card_id=" + lastLoadedPhoto + "&type=older_than" : "");

		ResponseParserDefault<Void> responseParser = new ResponseParserDefault<Void>(dataParser);
		ResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>(responseParser);
		App.getHttpClient().execute(url, responseHandler);

		// Holds the list the parser built during execute above.
		return parsedItems;
	}
}
