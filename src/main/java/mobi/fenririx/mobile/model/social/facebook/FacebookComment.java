/*
 * Reads one Graph API comment from a streaming Jackson parser into public fields, going one level
 * into the nested "from" object for the author and skipping every other value.
 */
package mobi.fenririx.mobile.model.social.facebook;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A Graph API comment: {"id", "message", "from": {"id", "name"}}.
 */
public class FacebookComment {

	public String id;
	public String message;
	public String fromId;
	public String fromName;

	/** Expects the parser on the comment's START_OBJECT and reads through its END_OBJECT. */
	public FacebookComment(JsonParser parser) throws IOException {
		while (parser.nextValue() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			if ("id".equals(name)) {
				id = parser.getText();
			} else if ("message".equals(name)) {
				message = parser.getText();
			} else if ("from".equals(name) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
				// Reached only when from's value is an object; any other from value goes to the
				// outer skipChildren, and both author fields stay null.
				while (parser.nextValue() != JsonToken.END_OBJECT) {
					if ("id".equals(parser.getCurrentName())) {
						fromId = parser.getText();
					} else if ("name".equals(parser.getCurrentName())) {
						fromName = parser.getText();
					} else {
						parser.skipChildren();
					}
				}
			} else {
				// skipChildren jumps past a nested object or array, so the loop resumes at this
				// comment's next key.
				parser.skipChildren();
			}
		}
	}
}
