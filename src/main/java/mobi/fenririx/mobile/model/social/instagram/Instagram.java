/*
 * Holds the Instagram access token in one shared instance tied to the application context. The
 * instance loads the token from private preferences when it is built, and each login or logout
 * commits the change, so the field and the stored value stay in step.
 */
package mobi.fenririx.mobile.model.social.instagram;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's Instagram log-in: the access token that the Instagram log-in screen returned, kept in
 * preferences across starts.
 */
public class Instagram {

	private static final String PREFERENCES_FILE_NAME = "model.instagram_prefs";
	private static final String ACCESS_TOKEN_KEY = "access_token";

	private static Instagram instance;

	private final Context context;
	private final SharedPreferences preferences;
	private String token;

	public static synchronized Instagram instance(Context context) {
		// A different application context replaces the instance, which then rereads the stored
		// token.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new Instagram(context.getApplicationContext());
		}
		return instance;
	}

	private Instagram(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		token = preferences.getString(ACCESS_TOKEN_KEY, null);
	}

	/** The access token, null when not logged in. */
	public synchronized String getToken() {
		return token;
	}

	public synchronized boolean isLoggedIn() {
		return token != null;
	}

	public synchronized void login(String token) {
		this.token = token;
		// commit writes before returning, so the token is stored by the time login ends.
		preferences.edit().putString(ACCESS_TOKEN_KEY, token).commit();
	}

	public synchronized void logout() {
		token = null;
		preferences.edit().remove(ACCESS_TOKEN_KEY).commit();
	}
}
