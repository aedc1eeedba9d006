/*
 * Sends a card's tag list to the server in the background as a multipart POST and returns nothing.
 * It keeps both the edited card and the earlier card so that the caller can read both back through
 * the getters once the task finishes.
 */
package mobi.fenririx.mobile.ui.feed.details;

import android.text.TextUtils;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.social.bcam.BCCard;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.james.mime4j.util.CharsetUtil;

class UpdateFeedItemTask extends CallbackAsyncTask<Void> {
	private final BCCard newFeedItem;
	private final BCCard oldFeedItem;

	public UpdateFeedItemTask(final BCCard newFeedItem, final BCCard oldFeedItem) {
		this.newFeedItem = newFeedItem;
		this.oldFeedItem = oldFeedItem;
	}

	public BCCard getNewFeedItem() {
		return newFeedItem;
	}

	public BCCard getOldFeedItem() {
		return oldFeedItem;
	}

	@Override
	protected Void doTask() throws Exception {
		// Only the new card's id selects the target; the old card is never used in the request.
		final String url = "https://photoshare.example/api/v4/cards/" + newFeedItem.id;
		final HttpClient httpclient = App.getHttpClient().client();
		final HttpPost httpPost = new HttpPost(url);

		MultipartEntity entity = new MultipartEntity();

		// A null tag list still sends a "tags" part, holding an empty string, so the field is
		// always present; tags ["a","b"] are sent as "a,b".
		if (newFeedItem.tags != null) {
			String tagsString = TextUtils.join(",", newFeedItem.tags);
			entity.addPart("tags", new StringBody(tagsString, CharsetUtil.UTF_8));
		} else {
			entity.addPart("tags", new StringBody("", CharsetUtil.UTF_8));
		}

		httpPost.setEntity(entity);

		ResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>();
		// Any exception thrown by execute or by the response handler propagates out of doTask.
		httpclient.execute(httpPost, responseHandler);

		return null;
	}

}
