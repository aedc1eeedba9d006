/*
 * Fetches one page of the game photo feed over HTTP and returns it as a Result. doTask picks the
 * URL from the type given at construction and runs the request through an ApiResponseHandler that
 * passes the body to dataParser. dataParser fills the parsedFeed field as a side effect, and
 * doTask then wraps whatever that field holds. When the response has no "main" key, parsedFeed
 * stays null and Result.photoFeed is null.
 */
package mobi.fenririx.mobile.ui.game_of_likes.game;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.ui.game_of_likes.GameItem;

import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class LoadFeedTask extends CallbackAsyncTask<LoadFeedTask.Result> {
    private static final String BASE_URL = "http://photoapp.example/api/v4/game/feed";

	public static final int UPDATE = 0;
	public static final int LOAD_MORE = 1;
	
	private final int type;

	/**
	 * Position of the last item already shown. LOAD_MORE needs it, and UPDATE ignores it.
	 */
	private final Integer lastItemPosition;

	private List<GameItem> parsedFeed;

	public LoadFeedTask(int type, Integer lastItemPosition) {
		this.type = type;
		this.lastItemPosition = lastItemPosition;
		
		// A LOAD_MORE without a position is caught here through AssertDebug; otherwise the URL
		// would later be built with "position=null".
		if (type == LOAD_MORE) {
			AssertDebug.notNull(lastItemPosition);
		}
	}
	public LoadFeedTask() {
		this(UPDATE, null);
	}
	
	@Override
	protected Result doTask() throws Exception {
		ResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>(dataParser);
        String url;

		if (type == UPDATE) {
			url = BASE_URL + "?max_results=" + 21;
		}
		else if (type == LOAD_MORE) {
			// For example, position 57 yields BASE_URL?position=57&type=older_than&max_results=21.
			url = BASE_URL + "?position=" + lastItemPosition + "&type=older_than" + "&max_results=" + 21;
		}
		else {
			// Any type other than UPDATE or LOAD_MORE fails the task here.
			throw new IllegalArgumentException();
		}
		App.getHttpClient().execute(url, responseHandler);
		
		return new Result(parsedFeed);
	}
	
	private final DataParser<Void> dataParser = new DataParser<Void>() {

		@Override
		public Void parse(JsonParser json) throws IOException {
			// Walks the top-level fields until the closing brace. Keys other than "main" and
			// "tags" have their nested content skipped, so the loop stays at the top level.
			while (json.nextValue() != JsonToken.END_OBJECT) {
				String name = json.getCurrentName();
				
				if ("main".equals(name)) {
					parsedFeed = new ArrayList<GameItem>();
					// Each array element that opens an object becomes a GameItem. Any other token
					// is only logged and dropped.
					while (json.nextValue() != JsonToken.END_ARRAY) {
						final JsonToken currentToken = json.getCurrentToken();
						if (JsonToken.START_OBJECT == currentToken) {
							GameItem item = new GameItem(json);
							parsedFeed.add(item);
						}
						else {
							Log.d("Feed structure error");
						}
					}
				}
				else if (!"tags".equals(name)){
					json.skipChildren();
				}
		    }

			return null;
		}
	};

	public static class Result {
		public final List<GameItem> photoFeed;
		Result(List<GameItem> feed) {
			photoFeed = feed;
		}
	}
}
