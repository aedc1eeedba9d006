package mobi.fenririx.mobile.model.social.vkontakte;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import mobi.fenririx.common.http.results.JsonResponseHandler;
import mobi.fenririx.mobile.common.App;

/**
 * The user's VKontakte log-in, as stored by Implementation.
 */
public class Vkontakte {

	private static Implementation implementation;
	private static App implementationApp;

	/** The stored log-in of the running app. */
	private static synchronized Implementation implementation() {
		if (implementation == null || implementationApp != App.context()) {
			implementationApp = App.context();
			implementation = new Implementation();
		}
		return implementation;
	}

	public static boolean isLoggedIn() {
		return implementation().isLoggedIn();
	}

	public static String getAccessToken() {
		return implementation().getAccessToken();
	}

	public static String getUserId() {
		return implementation().getUserId();
	}

	/** Stores a log-in; expiresIn in seconds, 0 for a token that never expires. */
	public static void setAuthData(String accessToken, long expiresIn, String userId) {
		implementation().setAuthData(accessToken, expiresIn, userId);
	}

	/**
	 * Reads a VK API answer {"response":[item, ...]} with the item's parser (which starts on the item's
	 * START_OBJECT); an answer {"error":{"error_msg"}} is thrown as an IOException with that message.
	 */
	public static <T> JsonResponseHandler.Parser<List<T>> responseParser(final JsonResponseHandler.Parser<T> itemParser) {
		return new JsonResponseHandler.Parser<List<T>>() {
			@Override
			public List<T> parse(JsonParser parser) throws IOException {
				List<T> items = new ArrayList<T>();
				for (parser.nextToken(); parser.nextValue() != JsonToken.END_OBJECT; ) {
					String name = parser.getCurrentName();
					if (name.equals("response")) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							items.add(itemParser.parse(parser));
						}
					} else if (name.equals("error")) {
						String message = null;
						while (parser.nextValue() != JsonToken.END_OBJECT) {
							if ("error_msg".equals(parser.getCurrentName())) {
								message = parser.getText();
							}
							parser.skipChildren();
						}
						throw new IOException(message);
					} else {
						parser.skipChildren();
					}
				}
				return items;
			}
		};
	}
}
