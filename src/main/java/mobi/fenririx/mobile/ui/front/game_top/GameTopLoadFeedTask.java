/*
 * Runs in the background: fetches the game feed over HTTP, parses the JSON into GameItems,
 * pre-caches every item's thumbnail and returns the list through the CallbackAsyncTask callback.
 * The anonymous DataParser returns nothing and writes into the parsedItems field as a side effect,
 * so doTask reads that field once the request has finished. Only the "main" array is kept; every
 * other top-level field is skipped.
 */
package mobi.fenririx.mobile.ui.front.game_top;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.api.ResponseParserDefault;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.game_of_likes.GameItem;

import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GameTopLoadFeedTask extends CallbackAsyncTask<List<GameItem>> {
    /**
     * Filled by dataParser while the request runs; a new list is started each time a "main" field
     * is met.
     */
    private List<GameItem> parsedItems;

    private final DataParser<Void> dataParser = new DataParser<Void>() {
        @Override
        public Void parse(JsonParser parser) throws IOException {
            // nextValue moves onto each top-level value, so getCurrentName gives that value's
            // field name, until the enclosing object closes.
            while (parser.nextValue() != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                switch (fieldName) {
                    case "main":
                        parsedItems = new ArrayList<GameItem>();
                        // Walks the elements of the "main" array; entries that are not objects are
                        // logged and not added.
                        while (parser.nextValue() != JsonToken.END_ARRAY) {
                            if (JsonToken.START_OBJECT!=parser.getCurrentToken()) {
                                Log.d("Feed structure error");
                            }
                            else {
                                GameItem item = new GameItem(parser);
                                // Items whose feedItem stayed null are dropped, so every returned
                                // item has a feedItem, which the thumbnail code below and the
                                // adapters dereference.
                                if (item.feedItem != null) {
                                    parsedItems.add(item);
                                }
                            }
                        }
                        break;
                    case "tags":
                        // skipChildren passes over the whole nested value so the loop resumes at
                        // the next top-level field.
                        parser.skipChildren();
                        break;
                    default:
                        parser.skipChildren();
                        break;

                }
            }
            return null;
        }
    };

    @Override
    protected List<GameItem> doTask() throws Exception {
        ResponseParserDefault<Void> responseParser = new ResponseParserDefault<Void>(dataParser);
        ResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>(responseParser);

        // Returns only after the response has passed through ApiResponseHandler,
        // ResponseParserDefault and dataParser, so parsedItems is set by the next line.
        App.getHttpClient().execute("http://service.example/api/v4/game/start", responseHandler);

        // Precache the thumbnails so they are ready when the list is shown
        for (GameItem item : parsedItems) {
            // A failed thumbnail is logged and skipped, so one bad picture does not fail the whole
            // load.
            try {
                LoadPictureFromUrlCallable loadTask = new LoadPictureFromUrlCallable(item.feedItem.getThumbnail(), App.getHttpClient());
                loadTask.setJustPrecache();
                loadTask.call();
            }
            catch (Exception e) {
                Log.e(e);
            }
        }

        return parsedItems;
    }
}
