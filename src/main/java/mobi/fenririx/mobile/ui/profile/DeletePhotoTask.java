/*
 * Deletes one card on the server with an HTTP DELETE and reports the server's error_code. doTask
 * builds the URL from the uid, reads the whole response body as a string, and then walks the
 * top-level JSON object looking for an error_code field.
 */
package mobi.fenririx.mobile.ui.profile;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.common.App;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class DeletePhotoTask extends CallbackAsyncTask<Integer> {
    private final String uid;
	
	public DeletePhotoTask(String uid) {
		this.uid = uid;
	}

	@Override
	protected Integer doTask() throws Exception {
		// Stays 0 when the response has no error_code field, so the result means success unless
		// the server says otherwise.
		Integer error_code = 0;
        String url = "http://photoapp.example/api/v4/cards/" + uid;
		
        HttpClient httpclient = App.getHttpClient().client();

        HttpDelete httpDelete = new HttpDelete(url);
        HttpResponse response = httpclient.execute(httpDelete);

        String result = new StringResult().handleResponse(response);

        JsonParser parser = new JsonFactory().createJsonParser(result);
        
        try {
            // Moves onto the opening START_OBJECT. After that, nextValue yields each field's
            // value, and the loop ends at the closing brace or when the input runs out (null).
            parser.nextToken();
            JsonToken token;
            while ((token = parser.nextValue()) != JsonToken.END_OBJECT && token != null) {
                String valueName = parser.getCurrentName();
                if ("error_code".equals(valueName)){
                   	error_code = parser.getIntValue();
                }
            }
        } finally {
            // Closing in finally releases the parser even when reading a value throws.
            parser.close();
        }
		return error_code;
	}
}
