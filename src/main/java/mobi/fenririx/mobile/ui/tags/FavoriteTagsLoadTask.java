/*
 * Fetches one page of up to 21 cards from the subscriptions API on a background task and returns
 * them as a list. doTask wraps the JSON parser in ResponseParserDefault and ApiResponseHandler and
 * runs the request through the app's HTTP client. The parser fills parsedItems as a side effect,
 * and doTask returns that field once execute comes back, or null if no parse took place.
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

class FavoriteTagsLoadTask extends CallbackAsyncTask<List<BCCard>> {
  private final String lastLoadedPhoto;

  public FavoriteTagsLoadTask() {
    this(null);
  }

  public FavoriteTagsLoadTask(String lastLoadedPhoto) {
    this.lastLoadedPhoto = lastLoadedPhoto;
  }
  
  /**
   * True for a first page or refresh, false when continuing after a known card.
   */
  public boolean isRequestUpdate() {
    return lastLoadedPhoto == null;
  }

  private List<BCCard> parsedItems;
  private final DataParser<Void> dataParser = new DataParser<Void>() {
    @Override
    public Void parse(JsonParser p) throws IOException {
      parsedItems = new ArrayList<BCCard>();
      
      // Each BCCard must leave the parser at the end of its own value, so the next nextValue lands
      // on the next element or on the array's close.
      while (p.nextValue() != JsonToken.END_ARRAY) {
        BCCard feedItem = new BCCard(p);
        parsedItems.add(feedItem);
      }

      return null;
    }
  };

  @Override
  protected List<BCCard> doTask() throws Exception {
    final String url =
        "https://photoapp.example/api/v4/subscriptions"
      + "?max_results=21"
      + (lastLoadedPhoto != null ? "&card_id=" + lastLoadedPhoto + "&type=older_than" : "");

    final ResponseParserDefault<Void> responseParser = new ResponseParserDefault<Void>(dataParser);
    final ResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>(responseParser);
    App.getHttpClient().execute(url, responseHandler);

    return parsedItems;
  }
}
