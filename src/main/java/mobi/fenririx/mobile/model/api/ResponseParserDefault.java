package mobi.fenririx.mobile.model.api;

import java.io.IOException;

import mobi.fenririx.common.http.results.JsonResponseHandler;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads the API envelope {"error_code": int, "error_msg": string, "data": value} from a fresh
 * parser and hands "data" to the data parser (a null data parser skips it). A non-zero error_code
 * throws UnexpectedResponseException after the whole envelope is read; ERROR_AUTHORIZATION_REQUIRED
 * first posts AuthorizationRequiredReceived.
 */
public class ResponseParserDefault<T> implements JsonResponseHandler.Parser<T> {

	public static final int ERROR_AUTHORIZATION_REQUIRED = 401;

	private final DataParser<T> dataParser;

	public ResponseParserDefault(DataParser<T> dataParser) {
		this.dataParser = dataParser;
	}

	@Override
	public T parse(JsonParser parser) throws IOException {
		if (parser.nextToken() != JsonToken.START_OBJECT) {
			throw new UnexpectedResponseException("wrong json position");
		}
		T result = null;
		int errorCode = 0;
		String errorMessage = null;
		while (parser.nextValue() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			if (name == null) {
				throw new UnexpectedResponseException("malformed json");
			}
			if (name.equals("data") && dataParser != null && parser.getCurrentToken() != JsonToken.VALUE_NULL) {
				result = dataParser.parse(parser);
			} else if (name.equals("error_code")) {
				errorCode = parser.getIntValue();
			} else if (name.equals("error_msg")) {
				errorMessage = parser.getText();
			} else {
				parser.skipChildren();
			}
		}
		if (errorCode != 0) {
			if (errorCode == ERROR_AUTHORIZATION_REQUIRED) {
				new AuthorizationRequiredReceived().post();
			}
			throw new UnexpectedResponseException("error_code " + errorCode + ": " + errorMessage);
		}
		return result;
	}
}
