/*
 * Fetches one page of a user's cards from the server and works out the URL of the next page. A
 * refresh task builds the first-page URL from a user id and a sort order; a load-more task
 * requests a next-page URL taken from an earlier Result. doTask streams the JSON response and
 * turns each object in the data array into a BCCard. It then forms the next URL from the last
 * card's id, so paging walks on to older cards.
 */
package mobi.fenririx.mobile.ui.profile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.BCCard;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class LoadUserFeedTask extends CallbackAsyncTask<LoadUserFeedTask.Result> {
    private final String bcUserId;
    private final String nextUrl;
    private final OrderBy orderBy;
    /**
     * Set by the factory that built the task: true for createLoadMoreTask, false for
     * createRefreshTask.
     */
    private final boolean loadMoreTask; 

    public static class Result {
        public final List<BCCard> photoFeed;
        public final String nextPageUrl;
        
        Result(List<BCCard> photoFeed, String nextPageUrl) {
        	this.photoFeed = photoFeed;
        	this.nextPageUrl = nextPageUrl;
        }
    }
    
    public static enum OrderBy{
    	DATE, LIKES_COUNT;
    }
    
    /**
     * userId must be non-null; a null orderBy falls back to date order.
     */
    public static LoadUserFeedTask createRefreshTask(String userId, OrderBy orderBy){
    	if (userId==null){
    		throw new IllegalArgumentException();
    	}
    	return new LoadUserFeedTask(false, userId, orderBy);
    }
    
    public static LoadUserFeedTask createLoadMoreTask(String nextUrl){
    	if (nextUrl==null){
    		throw new IllegalArgumentException();
    	}
    	// nextUrl is a String, so this call binds to the constructor taking nextUrl, which leaves
    	// orderBy null.
    	return new LoadUserFeedTask(true, null, nextUrl);
    }
    
    private LoadUserFeedTask(boolean loadMoreTask, String bcUserId, String nextUrl){
    	this.loadMoreTask = loadMoreTask;
        this.bcUserId = bcUserId;
        this.nextUrl = nextUrl;
        this.orderBy = null;
    }
    
    private LoadUserFeedTask(boolean loadMoreTask, String bcUserId, OrderBy orderBy){
    	this.loadMoreTask = loadMoreTask;
        this.bcUserId = bcUserId;
        this.nextUrl = null;
        this.orderBy = orderBy;
    }
    
    public boolean isLoadMoreTask(){
    	return loadMoreTask;
    }

    @Override
    protected Result doTask() throws Exception {
        String url;
        if (isLoadMoreTask()){
            url = nextUrl;
        } else {
        	String order = getOrderByString(orderBy);
        	url = "http://photoapp.example/api/v4/users/"+bcUserId+"/cards?order_by="+order;
        }

        String response = App.getHttpClient().execute(url, new StringResult());

        List<BCCard> photoFeed = new ArrayList<BCCard>();
        String nextPageUrl = null;
        try {
            JsonParser parser = new JsonFactory().createJsonParser(response);
            
            parser.nextToken();
            
            // Fields other than data and error_code are skipped whole with skipChildren, so nested
            // content does not derail the walk.
            while (parser.nextValue() != JsonToken.END_OBJECT) {
                String valueName = parser.getCurrentName();
                if (valueName.equals("data") && parser.getCurrentToken() == JsonToken.START_ARRAY){
                    while (parser.nextValue() != JsonToken.END_ARRAY) {
                        // A null token means the input ended inside the array, which is reported
                        // as an IOException.
                        if (parser.getCurrentToken() == null) {
                            throw new IOException("Unexpected end of feed data");
                        }
                        if (JsonToken.START_OBJECT == parser.getCurrentToken()) {
                            BCCard item = parseFeedItem(parser);
                            photoFeed.add(item);
                        } else {
                            Log.d("Feed structure error");
                        }
                    }
                } else if (valueName.equals("error_code")){
                    int error = parser.getIntValue();
                    // A nonzero error_code is only logged; the cards parsed so far are still
                    // returned.
                    if (error !=0 ){
                        Log.e("Feed error_code: " + error);
                    }
                } else {
                    parser.skipChildren();
                }
            }
        } catch (Exception e) {
            // Logs and rethrows, so the failure still reaches the task's caller.
            Log.d("Exception: "+e.getMessage());
            throw e;
        }
        String baseURL;
        // Refresh tasks rebuild the base URL from the user id. Load-more tasks reuse their own URL
        // up to the last card_id=, which must be present: otherwise lastIndexOf gives -1 and
        // substring throws.
        if (bcUserId != null){
        	baseURL = "http://photoapp.example/api/v4/users/"+bcUserId+"/cards?order_by="+getOrderByString(orderBy)+"&";
        } else {
        	int lastMark = nextUrl.lastIndexOf("card_id=");
        	baseURL = nextUrl.substring(0, lastMark);
        }
        
        if (photoFeed.size()>0){
            BCCard item = photoFeed.get(photoFeed.size()-1);
            // Example: a base ending in order_by=date& and a last card with id 42 gives
            // order_by=date&card_id=42&type=older_than. An empty page leaves nextPageUrl null.
            nextPageUrl = baseURL + "card_id=" + item.id + "&type=older_than";
        }
        return new Result(photoFeed, nextPageUrl);
    }

    private BCCard parseFeedItem(JsonParser parser) throws IOException {
        return new BCCard(parser);
    }
    
    /**
     * Maps a sort order to the server's order_by value; null means date.
     */
    private static String getOrderByString(OrderBy orderBy){
    	String s;
    	if (orderBy != null){
	    	switch (orderBy) {
	    	case DATE:
	    		s = "date";
	    		break;
	    	case LIKES_COUNT:
	    		s = "likes_count";
	    		break;
	    	default:
	    		throw new IllegalArgumentException();
	    	}
    	} else {
    		s = "date";
    	}
    	return s;
    }
}
