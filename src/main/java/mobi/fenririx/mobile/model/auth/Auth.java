package mobi.fenririx.mobile.model.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The app's log-in with the server: a phantom (anonymous) account made on demand, or an account
 * of the user's Facebook token. The server answers a log-in (POST sessions) with the user and a
 * session cookie; the cookie, the user id and the log-in type are kept in preferences across
 * starts.
 */
public class Auth {

	public enum LoginType {
		NONE, PHANTOM, FACEBOOK
	}

	static final String HOST = "photos.example";
	private static final String SESSIONS_URL = "https://" + HOST + "/api/v4/sessions";

	private static final String PREFERENCES_FILE_NAME = "model.auth_prefs";
	private static final String LOGIN_TYPE_KEY = "login_type";
	private static final String USER_ID_KEY = "user_id";
	private static final String COOKIE_NAME_KEY = "cookie_name";
	private static final String COOKIE_VALUE_KEY = "cookie_value";
	private static final String COOKIE_DOMAIN_KEY = "cookie_domain";
	private static final String COOKIE_PATH_KEY = "cookie_path";
	private static final String COOKIE_EXPIRY_KEY = "cookie_expiry";

	private final Context context;
	private final Object logInLock = new Object();

	private LoginType loginType;
	private long userId;
	private BasicClientCookie cookie;
	private volatile boolean loggingIn;

	public Auth(Context context) {
		this.context = context.getApplicationContext();
		SharedPreferences preferences = preferences();
		loginType = LoginType.valueOf(preferences.getString(LOGIN_TYPE_KEY, LoginType.NONE.name()));
		userId = preferences.getLong(USER_ID_KEY, -1);
		String cookieName = preferences.getString(COOKIE_NAME_KEY, null);
		if (cookieName != null) {
			cookie = new BasicClientCookie(cookieName, preferences.getString(COOKIE_VALUE_KEY, null));
			cookie.setDomain(preferences.getString(COOKIE_DOMAIN_KEY, HOST));
			cookie.setPath(preferences.getString(COOKIE_PATH_KEY, "/"));
			long expiry = preferences.getLong(COOKIE_EXPIRY_KEY, 0);
			if (expiry != 0) {
				cookie.setExpiryDate(new Date(expiry));
			}
		}
	}

	/** The stored session cookie, or null. */
	public synchronized Cookie getCookie() {
		return cookie;
	}

	/** A session cookie is stored and its expiry date has passed. */
	public synchronized boolean isCookieExpired() {
		return cookie != null && cookie.isExpired(new Date());
	}

	/** A user is logged in with a cookie that is still valid. */
	public synchronized boolean isLoggedIn() {
		return userId != -1 && cookie != null && !cookie.isExpired(new Date());
	}

	/** Logged in with a real account, not a phantom. */
	public synchronized boolean isLoggedInNotPhantom() {
		return isLoggedIn() && loginType == LoginType.FACEBOOK;
	}

	public boolean isLoggingIn() {
		return loggingIn;
	}

	/** The logged-in user's id, -1 when none. */
	public synchronized long getUserId() {
		return userId;
	}

	public synchronized LoginType getLoginType() {
		return loginType;
	}

	/**
	 * Blocking: makes a phantom account on the server and logs in with it, unless a log-in is
	 * already in place when the lock is had.
	 */
	public void doPhantomLogIn() throws Exception {
		synchronized (logInLock) {
			if (isLoggedIn()) {
				return;
			}
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("type", "phantom"));
			logIn(parameters, LoginType.PHANTOM);
		}
	}

	/**
	 * Logs in in the background with the user's Facebook token; a call while a log-in runs is
	 * dropped. The source names the screen for analytics.
	 */
	public void facebookLogIn(final String accessToken, final long expirationMillis, final String source) {
		if (loggingIn) {
			return;
		}
		loggingIn = true;
		new StateChanged(isLoggedIn()).post();
		new CallbackAsyncTask<Void>() {
			@Override
			protected Void doTask() throws Exception {
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair("type", "facebook"));
				parameters.add(new BasicNameValuePair("access_token", accessToken));
				parameters.add(new BasicNameValuePair("expires_at", Long.toString(expirationMillis)));
				synchronized (logInLock) {
					logIn(parameters, LoginType.FACEBOOK);
				}
				return null;
			}
		}.execute(new CallbackAsyncTask.Callback<Void>() {
			@Override
			public void onFinish(CallbackAsyncTask<Void> task, Void result, Throwable throwable) {
				loggingIn = false;
				if (throwable != null) {
					Log.e(throwable);
					new StateChanged(isLoggedIn()).post();
				} else {
					Log.toFlurry("Facebook login", "Source", source);
				}
			}
		});
	}

	/**
	 * Ends the session here at once, and on the server in the background; the server's answer is
	 * not read, so that it can't end a log-in made in the meantime.
	 */
	public void logout() {
		final Cookie ended = getCookie();
		clear();
		if (ended != null) {
			new CallbackAsyncTask<Void>() {
				@Override
				protected Void doTask() throws Exception {
					HttpDelete request = new HttpDelete(SESSIONS_URL);
					request.setHeader("Cookie", ended.getName() + "=" + ended.getValue());
					// only the ended session's cookie: a log-in made in the meantime is in the shared store
					HttpContext ownCookies = new BasicHttpContext();
					ownCookies.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
					CommonApp.Util.getCommonApp(context).getDefaultHttpClient().client().execute(request, new StringResult(), ownCookies);
					return null;
				}
			}.execute(null);
		}
	}

	/**
	 * The server no longer takes the session: it is dropped, so that the next task logs in anew.
	 */
	public void handleAuthorizationRequiredError() {
		if (getUserId() != -1) {
			clear();
		}
	}

	private void logIn(List<NameValuePair> parameters, LoginType type) throws Exception {
		HttpClient httpClient = CommonApp.Util.getCommonApp(context).getDefaultHttpClient();
		HttpPost request = new HttpPost(SESSIONS_URL);
		request.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
		BCUser user = httpClient.execute(request, new ApiResponseHandler<BCUser>(userParser));
		BasicClientCookie sessionCookie = null;
		for (Cookie each : httpClient.client().getCookieStore().getCookies()) {
			String domain = each.getDomain();
			if (domain != null && (HOST.equalsIgnoreCase(domain) || ("." + HOST).endsWith(domain.startsWith(".") ? domain : "." + domain))) {
				sessionCookie = new BasicClientCookie(each.getName(), each.getValue());
				sessionCookie.setDomain(each.getDomain());
				sessionCookie.setPath(each.getPath());
				sessionCookie.setExpiryDate(each.getExpiryDate());
			}
		}
		if (user == null || user.uid == null || sessionCookie == null) {
			throw new IllegalStateException("log-in answered without user or session cookie");
		}
		synchronized (this) {
			loginType = type;
			userId = Long.parseLong(user.uid);
			cookie = sessionCookie;
			Date expiry = cookie.getExpiryDate();
			preferences().edit()
					.putString(LOGIN_TYPE_KEY, type.name())
					.putLong(USER_ID_KEY, userId)
					.putString(COOKIE_NAME_KEY, cookie.getName())
					.putString(COOKIE_VALUE_KEY, cookie.getValue())
					.putString(COOKIE_DOMAIN_KEY, cookie.getDomain())
					.putString(COOKIE_PATH_KEY, cookie.getPath())
					.putLong(COOKIE_EXPIRY_KEY, expiry != null ? expiry.getTime() : 0)
					.commit();
		}
		Profile.getInstance(context).setProfile(user);
		new LoggedInChanged(true).post();
		new StateChanged(true).post();
	}

	private void clear() {
		synchronized (this) {
			loginType = LoginType.NONE;
			userId = -1;
			cookie = null;
			SharedPreferences.Editor editor = preferences().edit();
			for (String key : new String[] { LOGIN_TYPE_KEY, USER_ID_KEY, COOKIE_NAME_KEY, COOKIE_VALUE_KEY,
					COOKIE_DOMAIN_KEY, COOKIE_PATH_KEY, COOKIE_EXPIRY_KEY }) {
				editor.remove(key);
			}
			editor.commit();
		}
		CommonApp.Util.getCommonApp(context).getDefaultHttpClient().client().getCookieStore().clear();
		Profile.getInstance(context).setProfile(null);
		new LoggedInChanged(false).post();
		new StateChanged(false).post();
	}

	private SharedPreferences preferences() {
		return context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	}

	/** The log-in's data: {"login_type", "expires_at", "user": USER}; only the user is read. */
	private final DataParser<BCUser> userParser = new DataParser<BCUser>() {
		@Override
		public BCUser parse(JsonParser parser) throws IOException {
			BCUser user = null;
			while (parser.nextValue() != JsonToken.END_OBJECT) {
				if ("user".equals(parser.getCurrentName()) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
					user = new BCUser(parser);
				} else {
					parser.skipChildren();
				}
			}
			return user;
		}
	};
}
