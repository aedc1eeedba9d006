/*
 * Turns a Graph API error body into an exception: parseError walks the top-level object, reads
 * message, type and code from the nested "error" object, and builds a FacebookError from them,
 * with null and code 0 for anything absent.
 */
package mobi.fenririx.mobile.model.social.facebook;

import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An error that the Graph API answered: {"error": {"message", "type", "code"}}.
 */
public class FacebookError extends Exception {
	private static final long serialVersionUID = 1L;

	public final String type;
	public final int code;

	public FacebookError(String message, String type, int code) {
		super(message);
		this.type = type;
		this.code = code;
	}

	/** The error of a whole Graph response; an unreadable body gives the IOException itself. */
	public static Exception parseError(String responseJson) {
		String message = null;
		String type = null;
		int code = 0;
		try {
			JsonParser parser = new JsonFactory().createJsonParser(responseJson);
			// Steps onto the opening START_OBJECT, so nextValue then yields each top-level value
			// with its field name.
			parser.nextToken();
			JsonToken token;
			// The null check ends the loop when input runs out before the closing brace, and a
			// FacebookError is still returned with whatever was read.
			while ((token = parser.nextValue()) != JsonToken.END_OBJECT && token != null) {
				if ("error".equals(parser.getCurrentName()) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
					while (parser.nextValue() != JsonToken.END_OBJECT) {
						String name = parser.getCurrentName();
						if ("message".equals(name)) {
							message = parser.getText();
						} else if ("type".equals(name)) {
							type = parser.getText();
						} else if ("code".equals(name)) {
							code = parser.getIntValue();
						} else {
							parser.skipChildren();
						}
					}
				} else {
					parser.skipChildren();
				}
			}
		} catch (IOException e) {
			return e;
		}
		return new FacebookError(message, type, code);
	}
}
