package mobi.fenririx.mobile.model.social.vkontakte;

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
}
