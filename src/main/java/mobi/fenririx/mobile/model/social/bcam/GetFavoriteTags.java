package mobi.fenririx.mobile.model.social.bcam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Fetches the current user's tag subscriptions and returns them as a list of strings. The request
 * goes through the app's shared HTTP client, and the dataParser field turns the response object
 * into the list.
 */
public class GetFavoriteTags extends CallbackAsyncTask<List<String>> {

	public GetFavoriteTags() {
	}

	@Override
	protected List<String> doTask() throws Exception {
		final ApiResponseHandler<List<String>> responseHandler = new ApiResponseHandler<List<String>>(dataParser);

		final String url = "https://photos.example/api/v4/me/subscriptions";
		return App.getHttpClient().execute(url, responseHandler);
	}
	
	// ---------------------------------------------------------------------------------
	
	private final DataParser<List<String>> dataParser = new DataParser<List<String>>() {
		@Override
		public List<String> parse(final JsonParser jp) throws IOException {
			List<String> tags = new ArrayList<String>();
			// Reads the response object's keys; only "tags" is used, and each element of that
			// array is added as text in server order.
			while (jp.nextValue() != JsonToken.END_OBJECT) {
				final String token_name = jp.getCurrentName();
				if (token_name.equals("tags")) {
					while (jp.nextValue() != JsonToken.END_ARRAY) {
						tags.add(jp.getText());
					}
				} else {
					// Other keys have their arrays or objects skipped so the loop stays on the
					// top-level keys.
					jp.skipChildren();
				}
			}
			return tags;
		}
	};
}
