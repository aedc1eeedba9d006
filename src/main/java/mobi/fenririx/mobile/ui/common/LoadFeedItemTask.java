/*
 * Fetches a single card by id over HTTP in the background and reads the JSON reply with a
 * streaming parser. Only the top-level "data" field is turned into a card, and "error_code" is
 * logged when nonzero. A null id yields a null result, and a parse failure yields a Result whose
 * card is null. Errors raised by the HTTP call are not caught here and leave doTask.
 */
package mobi.fenririx.mobile.ui.common;

import java.io.IOException;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.BCCard;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LoadFeedItemTask extends CallbackAsyncTask<LoadFeedItemTask.Result> {
    
    private final String cardId;
    
    @Override
    protected LoadFeedItemTask.Result doTask() throws Exception {
        LoadFeedItemTask.Result result;
        if(cardId!=null) {
            String uri = "http://photos.example/api/v4/cards/" + cardId;
            String response = App.getHttpClient().execute(uri, new StringResult());
            
            BCCard feedItem = null;
            
            try {
                JsonParser parser = new JsonFactory().createJsonParser(response);
                // This moves the parser onto the opening brace so that the loop sees the top-level
                // fields.
                parser.nextToken();
                // Each nextValue call moves to the value of the next top-level field, and the loop
                // ends at the closing brace.
                while (parser.nextValue() != JsonToken.END_OBJECT) {
                    String name = parser.getCurrentName();
                    if (name.equals("data")) {
                        // The card is read from the parser's current position, which is the start
                        // of the data value.
                        feedItem = parseFeedItem(parser);
                        
                    } else if (name.equals("error_code")) {
                        // A nonzero code is only logged, so the result can still carry a card or a
                        // null one.
                        int error = parser.getIntValue();
                        if(error != 0) {
                            Log.e("Single card request error_code: " + error);
                        }
                        
                    } else {
                        // This skips nested arrays or objects of unrecognized fields so the loop
                        // stays at the top level.
                        parser.skipChildren();
                    }
                }
            } catch (Exception e) {
                // Any parse failure ends up here, leaving feedItem as whatever was parsed before
                // it.
                Log.d("Exception: " + e.getMessage());
            }
            
            result = new LoadFeedItemTask.Result(feedItem);
        } else {
            result = null;
        }
        
        return result;
    }
    
    public static class Result {
        public final BCCard feedItem;
        
        Result(BCCard feedItem) {
            this.feedItem = feedItem;
        }
    }
    
    public LoadFeedItemTask(String cardId) {
        this.cardId = cardId;
    }
    
    private BCCard parseFeedItem(JsonParser parser) throws IOException {
        return new BCCard(parser);
    }
}
