/*
 * Fetches the tag list from the API on the background side of CallbackAsyncTask and returns it as
 * TagsFeedItem objects. doTask sends the request with a response handler that hands the JSON to
 * dataParser, which fills the parsedItems field. doTask then returns that field, which stays null
 * if the parser is never invoked.
 */
package mobi.fenririx.mobile.ui.tags;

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

class ExploreTagsLoadFeedTask extends CallbackAsyncTask<List<ExploreTagsLoadFeedTask.TagsFeedItem>> {

	/**
	 * One parsed tag; fields missing from the JSON keep their defaults, so tag and cards stay null
	 * and both counts stay zero.
	 */
	public static class TagsFeedItem {

		public String tag;
		public List<BCCard> cards;
		public int sortOrder;
        public int cardsTotal;
	}


	private List<TagsFeedItem> parsedItems;

	public ExploreTagsLoadFeedTask() {
	}

	@Override
	protected List<TagsFeedItem> doTask() throws Exception {
		ResponseParserDefault<Void> responseParser = new ResponseParserDefault<Void>(dataParser);
		ResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>(responseParser);
		String uri = "http://photos.example/api/v4/tags?no_cards=1";
		
		App.getHttpClient().execute(uri, responseHandler);

		return parsedItems;
	}

	private final DataParser<Void> dataParser = new DataParser<Void>() {
		@Override
		public Void parse(JsonParser parser) throws IOException {
			parsedItems = new ArrayList<TagsFeedItem>();
			// Each outer value is one tag object, read field by field until END_OBJECT; the loop
			// stops at the enclosing array's END_ARRAY.
			while (parser.nextValue() != JsonToken.END_ARRAY) {
				TagsFeedItem tagsFeedItem = new TagsFeedItem();
				while (parser.nextValue() != JsonToken.END_OBJECT) {
					String name = parser.getCurrentName();
					if ("tag".equals(name)) {
						tagsFeedItem.tag = parser.getText();
					} else if ("cards".equals(name)) {
						tagsFeedItem.cards = new ArrayList<BCCard>();
						while (parser.nextValue() != JsonToken.END_ARRAY) {
							// BCCard reads one card from the parser's current position; the loop
							// stops when nextValue reaches the cards array's END_ARRAY.
							BCCard item = new BCCard(parser);
							tagsFeedItem.cards.add(item);
						}
					} else if ("sort_order".equals(name)) {
					    tagsFeedItem.sortOrder = parser.getIntValue();
					} else if ("total_cards".equals(name)) {
					    tagsFeedItem.cardsTotal = parser.getIntValue();
					} else {
						// For an unknown field, skipChildren jumps past a nested object or array
						// and does nothing for a scalar, so the next nextValue lands on the
						// following field.
						parser.skipChildren();
					}
				}
				parsedItems.add(tagsFeedItem);
			}
			return null;
		}
	};

}
