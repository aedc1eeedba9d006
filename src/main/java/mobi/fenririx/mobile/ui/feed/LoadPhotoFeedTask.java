/*
 * Background task that loads one page of the photo feed. ApiResponseHandler hands the response's
 * JSON parser to dataParser during the HTTP call, and dataParser stores the BCCards it reads in
 * parsedFeed as a side effect. doTask then reads parsedFeed and derives the next page's URL from
 * the last card's id.
 */
package mobi.fenririx.mobile.ui.feed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.social.bcam.BCCard;

import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class LoadPhotoFeedTask extends CallbackAsyncTask<LoadPhotoFeedTask.Result> {
    public static class Result {
        public final List<BCCard> photoFeed;
        public final String nextPageUrl;

        Result(List<BCCard> feedPhotos, String nextPageUrl) {
            this.photoFeed = feedPhotos;
            this.nextPageUrl = nextPageUrl;
        }
    }

    private final String url;
    /**
     * Written only inside dataParser while execute runs; stays null if the parser is never
     * invoked, and Result then carries a null list.
     */
    private List<BCCard> parsedFeed;
    private final DataParser<Void> dataParser = new DataParser<Void>() {
        public Void parse(JsonParser parser) throws IOException {
            parsedFeed = new ArrayList<BCCard>();
            // Reads values until the array ends; each object becomes a BCCard, anything else is
            // logged and skipped.
            while (parser.nextValue() != JsonToken.END_ARRAY) {
                if (JsonToken.START_OBJECT == parser.getCurrentToken()) {
                    BCCard feedItem = parseFeedItem(parser);
                    parsedFeed.add(feedItem);
                }else{
                    Log.d("Feed structure error");
                }
            }
            return null;
        }
    };
    
    private BCCard parseFeedItem(JsonParser jsonParser) throws IOException {
    	return new BCCard(jsonParser);
    }
    
    public LoadPhotoFeedTask(String url) {
        this.url = url;
    }

    @Override
    protected Result doTask() throws Exception {
        final ResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>(dataParser);
        App.getHttpClient().execute(url, responseHandler);
        String nextPageUrl = null;

        // The next page asks for cards older than the last one, e.g. card id 42 gives
        // card_id=42&type=older_than; an empty or null page leaves nextPageUrl null.
        if (parsedFeed!=null && parsedFeed.size()>0) {
            BCCard bcCard = parsedFeed.get(parsedFeed.size()-1);
            nextPageUrl = "http://photos.example/api/v4/feed?card_id="+bcCard.id+"&type=older_than";
        }

        return new Result(parsedFeed, nextPageUrl);
    }
}
