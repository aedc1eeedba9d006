/*
 * Fetches one page of up to 21 cards for a single tag from the tags API on a background task.
 * Without lastLoadedPhoto it asks for the newest page; with it, it asks for cards older than that
 * card. doTask wraps the JSON parser in ResponseParserDefault and ApiResponseHandler and runs the
 * request through the app's HTTP client. The parser stores the cards in parsedItems, which doTask
 * returns after execute, or null if no parse took place.
 */
package mobi.fenririx.mobile.ui.tags;

import android.net.Uri;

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

public class TopTagedLoadFeedTask extends CallbackAsyncTask<List<BCCard>> {
  private final String tagId;
  private final String lastLoadedPhoto;

  public TopTagedLoadFeedTask(String tagId) {
    this(tagId, null);
  }

  public TopTagedLoadFeedTask(String tagId, String lastLoadedPhoto) {
    this.tagId = tagId;
    this.lastLoadedPhoto = lastLoadedPhoto;
  }
  
  /**
   * True when this task loads the first page rather than a continuation.
   */
  public boolean isRequestUpdate() {
    return lastLoadedPhoto == null;
  }

  private List<BCCard> parsedItems;
  private final DataParser<Void> dataParser = new DataParser<Void>() {
    @Override
    public Void parse(JsonParser p) throws IOException {
      parsedItems = new ArrayList<BCCard>();
      
      // Reads array elements until the array ends; each BCCard must consume its whole value so
      // that the next step lands on the following element.
      while (p.nextValue() != JsonToken.END_ARRAY) {
        BCCard feedItem = new BCCard(p);
        parsedItems.add(feedItem);
      }

      return null;
    }
  };

  @Override
  protected List<BCCard> doTask() throws Exception {
    // The tag is free text from the search line, so it is encoded as one path segment.
    final String url =
        "https://photoapp.example/api/v4/tags/" + Uri.encode(tagId)
      + "?max_results=21"
      + (lastLoadedPhoto != null ? "&card_id=" + lastLoadedPhoto + "&type=older_than" : "");

    final ResponseParserDefault<Void> responseParser = new ResponseParserDefault<Void>(dataParser);
    final ResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>(responseParser);
    App.getHttpClient().execute(url, responseHandler);

    return parsedItems;
  }
}
