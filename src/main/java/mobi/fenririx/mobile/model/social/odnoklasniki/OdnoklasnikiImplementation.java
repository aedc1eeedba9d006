/*
 * Keeps an OAuth access and refresh token pair in a private SharedPreferences file so that it
 * survives restarts. The constructor loads the stored values, setAuthData records a fresh login
 * and sets both expiry times from local constants, and clearAuthData wipes the fields and the
 * file. obtainAccessToken returns the cached access token while it is still valid, and otherwise
 * trades the refresh token for a new one over HTTP and stores the result. isLoggedIn looks only at
 * the refresh token, whose expiry is set solely by setAuthData.
 */
package mobi.fenririx.mobile.model.social.odnoklasniki;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.model.social.odnoklasinki.OdnoklasnikiResponseException;

import org.apache.http.client.methods.HttpPost;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class OdnoklasnikiImplementation {

	/**
	 * Serialises the refresh request and the write-back of the new token, so refreshes run one at
	 * a time against the fields and the preferences file.
	 */
	private final Object obtainAccessTokenLock = new Object();

	private final Context context;
	private final HttpClient httpClient;

	private String accessToken;
	private String tokenType;
	private String refreshToken;

	/**
	 * Both expiry fields hold wall-clock milliseconds; 0, the default when nothing is stored,
	 * already counts as expired.
	 */
	private long accessTokenExpiration;
	private long refreshTokenExpiration;

	private static final String PREFERENCES_FILE_NAME = "model.odnoklasniki_prefs";
	private static final String ACCESS_TOKEN_KEY = "access_token";
	private static final String TOKEN_TYPE_KEY = "token_type";
	private static final String REFRESH_TOKEN_KEY = "refresh_token";
	private static final String ACCESS_TOKEN_EXPIRATION_KEY = "access_token_expiration";
	private static final String REFRESH_TOKEN_EXPIRATION_KEY = "refresh_token_expiration";

	/**
	 * The lifetimes are local and are not read from the server response: 1,740,000 ms for the
	 * access token and 2,505,600,000 ms for the refresh token.
	 */
	private static final long ACCESS_TOKEN_LIFETIME = 1000l * 60 * 29; // 29 minutes
	private static final long REFRESH_TOKEN_LIFETIME = 1000l * 60 * 60 * 24 * 29; // 29 days

	public OdnoklasnikiImplementation(Context context) {
		// Only the application context is kept, so the instance does not hold on to an activity.
		this.context = context.getApplicationContext();
		httpClient = CommonApp.Util.getCommonApp(context).getDefaultHttpClient();

		// On a first run every key is missing, which leaves the tokens null and the expiries 0, so
		// isLoggedIn is false and obtainAccessToken throws.
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		accessToken = preferences.getString(ACCESS_TOKEN_KEY, null);
		tokenType = preferences.getString(TOKEN_TYPE_KEY, null);
		refreshToken = preferences.getString(REFRESH_TOKEN_KEY, null);
		accessTokenExpiration = preferences.getLong(ACCESS_TOKEN_EXPIRATION_KEY, 0);
		refreshTokenExpiration = preferences.getLong(REFRESH_TOKEN_EXPIRATION_KEY, 0);
	}

	public boolean isLoggedIn() {
		// A stored refresh token is not enough on its own; it must also still be within the
		// lifetime that setAuthData set.
		return refreshToken != null && refreshTokenExpiration > System.currentTimeMillis();
	}

	public void setAuthData(String accessToken, String tokenType, String refreshToken) {
		this.accessToken = accessToken;
		this.tokenType = tokenType;
		this.refreshToken = refreshToken;

		// Example: when called at time T, the access token expires at T + 1,740,000 and the
		// refresh token at T + 2,505,600,000.
		accessTokenExpiration = System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME;
		refreshTokenExpiration = System.currentTimeMillis() + REFRESH_TOKEN_LIFETIME;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(ACCESS_TOKEN_KEY, accessToken);
		editor.putString(TOKEN_TYPE_KEY, tokenType);
		editor.putString(REFRESH_TOKEN_KEY, refreshToken);
		editor.putLong(ACCESS_TOKEN_EXPIRATION_KEY, accessTokenExpiration);
		editor.putLong(REFRESH_TOKEN_EXPIRATION_KEY, refreshTokenExpiration);
		// apply() writes in the background, so the fields are this instance's authoritative copy
		// straight away.
		editor.apply();
	}

	public void clearAuthData() {
		accessToken = null;
		tokenType = null;
		refreshToken = null;
		accessTokenExpiration = 0;
		refreshTokenExpiration = 0;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// clear() removes every key in the file, which matches the nulled and zeroed fields.
		editor.clear();
		editor.apply();
	}

	/**
	 * Callers must have logged in first; a null refresh token is a usage error, reported as
	 * IllegalStateException rather than as an I/O failure.
	 */
	public String obtainAccessToken() throws IOException {
		if (refreshToken == null) {
			throw new IllegalStateException();
		}
		// The cached token is returned without a network call until its expiry is reached.
		if (accessToken == null || accessTokenExpiration <= System.currentTimeMillis()) {
			synchronized (obtainAccessTokenLock) {
				String url = "https://api.odnoklassniki.ru/oauth/token.do?refresh_token=" + refreshToken + "&grant_type=refresh_token"
					+ "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
				HttpPost request = new HttpPost(url);
				String response = httpClient.execute(request, new StringResult());

				String accessToken = null;
				String tokenType = null;
				String error = null;
				String errorDescription = null;

				JsonParser parser = new JsonFactory().createJsonParser(response);
				// The first token is the opening brace of the response object; each nextValue then
				// stops on a field value until the closing brace.
				parser.nextToken();
				while (parser.nextValue() != JsonToken.END_OBJECT) {
					String valueName = parser.getCurrentName();
					if (valueName.equals("access_token")) {
						accessToken = parser.getText();
					} else if (valueName.equals("token_type")) {
						tokenType = parser.getText();
					} else if (valueName.equals("error")) {
						error = parser.getText();
					} else if (valueName.equals("error_description")) {
						errorDescription = parser.getText();
					} else {
						// Unknown fields may hold nested objects or arrays, and skipChildren jumps
						// past them so the loop stays at the top level.
						parser.skipChildren();
					}
				}

				// A server-reported error wins over any token in the same response.
				if (error != null) {
					throw new OdnoklasnikiResponseException(error + ", " + errorDescription);
				}
				if (accessToken == null || tokenType == null) {
					throw new OdnoklasnikiResponseException("Odnoklasniki refresh token corrupted response", -1);
				}

				this.accessToken = accessToken;
				this.tokenType = tokenType;

				// Only the access token gets a new expiry here; the refresh token and its expiry
				// are not rewritten and keep the values set at login.
				accessTokenExpiration = System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME;

				SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(ACCESS_TOKEN_KEY, accessToken);
				editor.putString(TOKEN_TYPE_KEY, tokenType);
				editor.putLong(ACCESS_TOKEN_EXPIRATION_KEY, accessTokenExpiration);
				editor.apply();
			}
		}
		return accessToken;
	}

}
