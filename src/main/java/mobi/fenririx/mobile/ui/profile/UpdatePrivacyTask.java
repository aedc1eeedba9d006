/*
 * Background task that sends a card's new privacy setting to the photo service as a form POST and
 * reads back an error code. The privacy enum becomes a form value. Only the first line of the
 * reply is parsed as JSON, looking for an error_code field. doTask returns that code, or 0 when
 * none is found, and onFinish logs a nonzero code or a thrown exception.
 */
package mobi.fenririx.mobile.ui.profile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.AsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.BCCard;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class UpdatePrivacyTask extends AsyncTask<Integer> {

	private final String photoId;
	private final BCCard.Privacy privacy;

	public UpdatePrivacyTask(String photoId, BCCard.Privacy privacy) {
		this.photoId = photoId;
		this.privacy = privacy;
	}

	@Override
	protected Integer doTask() throws Exception {
		String url = "https://photos.example/api/v4/cards/" + photoId;
		int error_code = 0;
		// Stays empty for a privacy value that none of the three cases match, and is sent that
		// way.
		String privacyString = "";
		switch (privacy) {
		case PRIVACY_PUBLIC:
			privacyString = "public";
			break;
		case PRIVACY_FRIENDS:
			privacyString = "friends";
			break;
		case PRIVACY_PRIVATE:
			privacyString = "private";
			break;
		default:
			break;
		}
		HttpClient httpclient = App.getHttpClient().client();
		HttpPost httppost = new HttpPost(url);

		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("privacy", privacyString));

		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
		httppost.setEntity(formEntity);

		HttpResponse response = httpclient.execute(httppost);
		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		try {

		// Only the first line of the body is read, so the JSON reply must fit on one line.
		String result = reader.readLine();

		JsonFactory jsonFactory = new JsonFactory();
		{
			JsonParser jsonParser = jsonFactory.createJsonParser(result);
			// Steps onto the opening brace so that nextValue below walks the object's fields.
			jsonParser.nextToken();

			JsonToken token;
			// The loop ends at the first END_OBJECT or at end of input. If a nested object closes
			// before error_code, the later fields are not read.
			while ((token = jsonParser.nextValue()) != JsonToken.END_OBJECT && token != null) {
				String valueName = jsonParser.getCurrentName();

				if ("error_code".equals(valueName)) {
					error_code = jsonParser.getIntValue();
				}
			}
		}
		} finally {
			reader.close();
		}

		return error_code;
	}

	@Override
	protected void onFinish(Integer result, Throwable exception) {
		// A nonzero result is logged in place of any exception; the exception is logged only when
		// the result is null or 0.
		if (result != null && result != 0) {
			Log.d("Update privacy error: " + result);
		} else if (exception != null) {
			Log.d("Update privacy exception: " + exception);
		}
	}

}
