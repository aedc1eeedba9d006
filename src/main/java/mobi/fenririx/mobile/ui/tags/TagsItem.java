/*
 * Pairs a feed card with a callable that downloads its thumbnail through the app's HTTP client at
 * the suggested size; getFilePath returns the file path that this callable reports.
 */
package mobi.fenririx.mobile.ui.tags;

import android.content.Context;

import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;

public class TagsItem {
  public BCCard feedItem;

  public final LoadPictureFromUrlCallable loadPictureCallable;

  public TagsItem(Context context, BCCard feedItem, int suggestedSize) {
    this.feedItem = feedItem;

    loadPictureCallable = new LoadPictureFromUrlCallable(feedItem.getThumbnail(), App.getHttpClient());
    loadPictureCallable.setScaleParameters(1, suggestedSize, suggestedSize, true);
  }
  
  public String getFilePath() {
    return loadPictureCallable.getFilePath();
  }
}
