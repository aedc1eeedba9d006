/*
 * Fetches one page of photos of the day in the background and hands the parsed list to the task's
 * callback. doTask builds the request URL from the date and paging settings, runs the request with
 * dataParser as the body parser, and then can precache each thumbnail. dataParser does not return
 * its items. It writes them to parsedItems, which doTask reads after the request call and returns.
 * Update tasks ask for the newest items, while load-more tasks ask for items older than a given
 * position. setMaxResults and setPreloadImages change the request only if called before the task
 * runs.
 */
package mobi.fenririx.mobile.ui.potd;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.api.ResponseParserDefault;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;

import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Loads photos of the day
 * @see CallbackAsyncTask
 */
public class LoadPotdPhotosTask extends CallbackAsyncTask<List<PotdItem>> {

	private List<PotdItem> parsedItems;

	/**
	 * Reads the top-level response object. Only the "main" array is parsed, and every other field
	 * is skipped whole with skipChildren so that its nested values are not read as top-level
	 * fields.
	 */
	private final DataParser<Void> dataParser = new DataParser<Void>() {

		@Override
		public Void parse(JsonParser jp) throws IOException {
			while (jp.nextValue() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				if ("main".equals(fieldName)) {
					parsedItems = new ArrayList<PotdItem>();
					// Each array element is expected to be an object. An item without a card is
					// dropped, so the preload loop and PotdDataSource can call card.getThumbnail()
					// without a null check.
					while (jp.nextValue() != JsonToken.END_ARRAY) {
						if (JsonToken.START_OBJECT == jp.getCurrentToken()) {
							PotdItem item = new PotdItem(jp);
							if (item.card != null) {
								parsedItems.add(item);
							}
						} else {
							Log.d("Feed structure error");
						}
					}
				} else {
					jp.skipChildren();
				}
			}
			return null;
		}
	};
	
	private final Date awardDate;
	private final String awardDateString;
	private final boolean requestUpdate;
	private final int lastItemPosition;
	/**
	 * -1 means no max_results parameter is sent.
	 */
	private int maxResults = -1;
	private boolean preloadImages = true;
	
	public static LoadPotdPhotosTask createUpdateTask() {
		return new LoadPotdPhotosTask(null, null, true, -1);
	}
	
	public static LoadPotdPhotosTask createUpdateTask(String awardDateString) {
		return new LoadPotdPhotosTask(awardDateString, null, true, -1);
	}
	
	/**
	 * lastItemPosition is the position field of the last item already loaded, and the server is
	 * asked for items older than it.
	 */
	public static LoadPotdPhotosTask createLoadMoreTask(String awardDateString, int lastItemPosition) {
		return new LoadPotdPhotosTask(awardDateString, null, false, lastItemPosition);
	}

	private LoadPotdPhotosTask(String awardDateString, Date awardDate, boolean requestUpdate, int lastItemPosition) {
		super();
		this.awardDate = awardDate;
		this.awardDateString = awardDateString;
		this.requestUpdate = requestUpdate;
		this.lastItemPosition = lastItemPosition;
	}
	
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public void setPreloadImages(boolean preloadImages) {
		this.preloadImages = preloadImages;
	}

	@Override
	protected List<PotdItem> doTask() throws Exception {
		UriBuilder uriBuilder = new UriBuilder();
		uriBuilder.appendToUrl("http://photos.example/api/v4/potd/daily");
		// A date string takes precedence over a Date. With neither, no date segment is added to
		// the path.
		if (awardDateString != null) {
			uriBuilder.appendToUrl('/').appendToUrl(awardDateString);
		} else if (awardDate != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			uriBuilder.appendToUrl('/').appendToUrl(sdf.format(awardDate));
		}

		if (maxResults != -1) {
			uriBuilder.appendParam("max_results", String.valueOf(maxResults));
		}
		// Example: a load-more task with date "yesterday", maxResults 20 and position 57 appends
		// "/yesterday?max_results=20&type=older_than&position=57".
		if (!requestUpdate) {
			uriBuilder.appendParam("type", "older_than");
			uriBuilder.appendParam("position", String.valueOf(lastItemPosition));
		}
		
		String url = uriBuilder.toString();
		ResponseParserDefault<Void> responseParser = new ResponseParserDefault<Void>(dataParser);
		ResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>(responseParser);
		App.getHttpClient().execute(url, responseHandler);
		
		// Thumbnails are only precached here, not returned. A failure on one image is logged and
		// the loop moves on to the next item.
		if (preloadImages) {
			for (PotdItem potdItem: parsedItems) {
				try {
					LoadPictureFromUrlCallable loadCallable = new LoadPictureFromUrlCallable(potdItem.card.getThumbnail(), App.getHttpClient());
					loadCallable.setJustPrecache();
					loadCallable.call();
				} catch (Exception e) {
					Log.e(e);
				}
			}
		}
		
		return parsedItems;
	}
	
	public boolean isRequestUpdate() {
		return requestUpdate;
	}

	/**
	 * Builds the URL text by plain appends. The first parameter is prefixed with '?' and each
	 * later one with '&', and names and values are appended exactly as given.
	 */
	private static class UriBuilder {

		private final StringBuilder stringBuilder = new StringBuilder();
		private boolean firstParameterHaveBeenAdded;

		public UriBuilder appendToUrl(String subString) {
			stringBuilder.append(subString);
			return this;
		}
		
		public UriBuilder appendToUrl(char c) {
			stringBuilder.append(c);
			return this;
		}
		
		public UriBuilder appendParam(String name, String value) {
			if (firstParameterHaveBeenAdded) {
				stringBuilder.append('&');
			} else {
				stringBuilder.append('?');
				firstParameterHaveBeenAdded = true;
			}
			stringBuilder.append(name);
			stringBuilder.append('=');
			stringBuilder.append(value);
			return this;
		}
		
		@Override
		public String toString() {
			return stringBuilder.toString();
		}
	}	
}
