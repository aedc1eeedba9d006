/*
 * Fetches one user's cards, ordered by date, and returns them as a list of BCCard. dataParser
 * appends each parsed card to parsedFeed, which doTask returns once the request completes.
 */
package mobi.fenririx.mobile.ui.game_of_likes.push;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.social.bcam.BCCard;

import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class LoadUserCardsTask extends CallbackAsyncTask<List<BCCard>> {
	private final long userId;
	private final List<BCCard> parsedFeed;

	public LoadUserCardsTask(long userId) {
		parsedFeed = new ArrayList<BCCard>();
		this.userId = userId;
	}

	@Override
	protected List<BCCard> doTask() throws Exception {
		String baseUrl = "http://photoapp.example/api/v4/users/"+userId+"/cards?order_by=date";
		ResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>(dataParser);
		
		App.getHttpClient().execute(baseUrl, responseHandler);
		
		return parsedFeed;
	}

	private final DataParser<Void> dataParser = new DataParser<Void>() {
		@Override
		public Void parse(JsonParser json) throws IOException {
			// Each token read after the previous card is handed to BCCard. BCCard must consume the
			// whole card, so the next nextToken lands on the following card or the closing
			// bracket.
			while (json.nextToken() != JsonToken.END_ARRAY) {
				BCCard item = new BCCard(json);
				parsedFeed.add(item);
			}
			return null;
		}
	};
	
}
