/*
 * Fetches one page of the newest cards over HTTP and parses the JSON array reply into BCCard
 * objects. With no card id it asks for the first page; with one it asks for cards older than that
 * card. doTask runs the request through ApiResponseHandler and ResponseParserDefault, which call
 * dataParser to fill parsedItems, and then returns that list.
 */
package mobi.fenririx.mobile.ui.feed;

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

public class TopLoadTask extends CallbackAsyncTask<List<BCCard>> {

	private final String lastLoadedPhoto;

	public TopLoadTask() {
		this(null);
	}

	public TopLoadTask(String lastLoadedPhoto) {
		this.lastLoadedPhoto = lastLoadedPhoto;
	}

	/**
	 * A null card id means this task is a refresh, not a next page.
	 */
	public boolean isRequestUpdate() {
		return lastLoadedPhoto == null;
	}

	private final DataParser<Void> dataParser = new DataParser<Void>() {
		@Override
		public Void parse(JsonParser jp) throws IOException {
			// A fresh list on each parse; if parse is never called, doTask returns the field's
			// initial null.
			parsedItems = new ArrayList<BCCard>();
			// Reads values until the array closes, each BCCard reading its own object from the
			// parser.
			for (;;) {
				JsonToken jsonToken = jp.nextValue();
				if (jsonToken == JsonToken.END_ARRAY) {
					break;
				}
				BCCard row = new BCCard(jp);
				parsedItems.add(row);
			}
			return null;
		}
	};

	private List<BCCard> parsedItems;

	@Override
	protected List<BCCard> doTask() throws Exception {
		// For card id "abc" the URL ends "?max_results=21&card_id=abc&type=older_than"; without an
		// id only max_results=21 is sent.
		String additional = lastLoadedPhoto != null ? ("&card_id=" + lastLoadedPhoto + "&type=older_than") : "";
		String url = "http://photoapp.example/api/v4/newest" + "?max_results=21" + additional;

		ResponseHandler<Void> responseProcessor = new ApiResponseHandler<Void>(new ResponseParserDefault<Void>(
				dataParser));

		App.getHttpClient().execute(url, responseProcessor);
		return parsedItems;
	}

}
