/*
 * Sends a comment as a background task. doTask builds a form POST carrying the message to the
 * object's comments edge, runs it on the app's shared HTTP client and hands the reply to a handler
 * that reads the whole body as text. The task's result is always null, so callers learn of failure
 * only through an exception.
 */
package mobi.fenririx.mobile.ui.feed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts a comment to the Graph comments edge of the given object. The reply is inspected to
 * detect failure.
 */
class CommentSendTask extends CallbackAsyncTask<Void>
{
	private final String fbObjId;
	private final String commentMessage;

	CommentSendTask(String fbObjId, String commentMessage)
	{
		this.fbObjId = fbObjId;
		this.commentMessage = commentMessage;
	}

	@Override
	protected Void doTask() throws Exception {

		HttpUriRequest request = createPostPhotoRequest();

		ResponseHandler<Void> responseHandler = new ResponseHandler<Void>()
		{
			@Override
			public Void handleResponse(HttpResponse httpResponse) throws IOException
			{
				String result = convertStreamToString(httpResponse.getEntity().getContent(), "utf8");

				// Success is judged by "id" appearing anywhere in the body. A failure is logged
				// and thrown, so the task's callback sees the exception.
				if (!result.contains("id")) {
					Log.d("Comment sending error: "+result);
					throw new IOException("Comment sending error: "+result);
				}

				return null;
			}
		};

		App.getHttpClient().execute(request, responseHandler);

		// Reaching here means the handler did not throw; there is no payload to return.
		return null;
	}

	private HttpUriRequest createPostPhotoRequest() throws UnsupportedEncodingException
	{
		// The access token goes in the query string, while the message travels in the form body,
		// URL-encoded as UTF-8 so non-ASCII text survives.
		String url = "https://graph.facebook.com/"+ fbObjId+"/comments?access_token=" + FacebookUtils.getAccessToken(App.context());

		HttpPost request = new HttpPost(url);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("message", commentMessage));

		UrlEncodedFormEntity form = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");

		request.setEntity(form);

		return request;
	}

	private static String convertStreamToString(InputStream inputStream, String ecoding) throws IOException
	{
		final int MIN_STRING_SIZE = 16;
		// The builder starts at the number of bytes reported available, or 16 if that is fewer,
		// and grows as chunks are appended.
		final StringBuilder stringBuilder = new StringBuilder(Math.max(MIN_STRING_SIZE, inputStream.available()));
		final int MIN_BUFFER_SIZE = 4096;
		char[] arr = new char[MIN_BUFFER_SIZE];
		try {
			final InputStreamReader reader = new InputStreamReader(inputStream, ecoding);
			// Reads up to 4096 chars at a time until read returns -1 at end of stream; the finally
			// block closes the stream even if decoding fails.
			for (; ; ) {
				final int cnt = reader.read(arr);
				if (cnt <= 0)
					break;
				stringBuilder.append(arr, 0, cnt);
			}
		} finally {
			inputStream.close();
		}
		return stringBuilder.toString();
	}
}
