package mobi.fenririx.mobile.model.api;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonFactory;

/**
 * Handles an answer of the app's server: the envelope is read by a ResponseParserDefault, which
 * returns the parsed "data" or throws on an API error. An HTTP error status without an envelope
 * throws HttpResponseException; a 401 also posts AuthorizationRequiredReceived.
 */
public class ApiResponseHandler<T> implements ResponseHandler<T> {

	private final ResponseParserDefault<T> parser;

	/** Only checks the answer for errors; the result is null. */
	public ApiResponseHandler() {
		this(new ResponseParserDefault<T>(null));
	}

	public ApiResponseHandler(DataParser<T> dataParser) {
		this(new ResponseParserDefault<T>(dataParser));
	}

	public ApiResponseHandler(ResponseParserDefault<T> parser) {
		this.parser = parser;
	}

	@Override
	public T handleResponse(HttpResponse response) throws IOException {
		int status = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		String body = entity != null ? EntityUtils.toString(entity, "UTF-8") : "";
		if (status < 300 || body.trim().startsWith("{")) {
			// An API error in the envelope throws here, whatever the status.
			T result = parser.parse(new JsonFactory().createJsonParser(body));
			if (status < 300) {
				return result;
			}
		}
		if (status == ResponseParserDefault.ERROR_AUTHORIZATION_REQUIRED) {
			new AuthorizationRequiredReceived().post();
		}
		throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
	}
}
