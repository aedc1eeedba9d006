/*
 * Stores one access token, its expiry time and a user id in a private SharedPreferences file. The
 * constructor loads them, and setAuthData replaces all three at once; an expiry of 0 means the
 * token never expires.
 */
package mobi.fenririx.mobile.model.social.vkontakte;

import android.content.Context;
import android.content.SharedPreferences;

import mobi.fenririx.mobile.common.App;

class Implementation {

	private String accessToken;

	private long accessExpires;

	private String userId;

	private static final String PREFERENCES_FILE_NAME = "model.vkontakte_prefs";
	private static final String ACCESS_TOKEN_KEY = "access_token";
	private static final String ACCESS_EXPIRES_KEY = "access_expires";
	private static final String USER_ID_KEY = "user_id";

	public Implementation() {
		SharedPreferences preferences = App.context().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		accessToken = preferences.getString(ACCESS_TOKEN_KEY, null);
		// -1 marks a missing expiry; because it is not 0, it is treated as already expired.
		accessExpires = preferences.getLong(ACCESS_EXPIRES_KEY, -1);
		userId = preferences.getString(USER_ID_KEY, null);
	}

	public boolean isLoggedIn() {
		return accessToken != null && userId != null && (accessExpires == 0 || accessExpires > System.currentTimeMillis());
	}

	/**
	 * expiresIn is in seconds, and 0 stores an expiry of 0, meaning no limit. Example: expiresIn
	 * 86400 at time T gives T + 86,400,000 ms.
	 */
	public void setAuthData(String accessToken, long expiresIn, String userId) {
		long accessExpires = 0;
		if (expiresIn != 0) {
			accessExpires = System.currentTimeMillis() + expiresIn * 1000;
		}

		SharedPreferences preferences = App.context().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(ACCESS_TOKEN_KEY, accessToken);
		editor.putLong(ACCESS_EXPIRES_KEY, accessExpires);
		editor.putString(USER_ID_KEY, userId);
		editor.apply();


		this.accessToken = accessToken;
		this.accessExpires = accessExpires;
		this.userId = userId;

	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getUserId() {
		return userId;
	}

}
