package mobi.fenririx.mobile.model.social.odnoklasinki;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TreeMap;

import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.odnoklasniki.OdnoklasnikiImplementation;

/**
 * The user's Odnoklassniki log-in (OdnoklasnikiImplementation) and the signing of API calls.
 */
public class Odnoklasniki {

	private static final String APPLICATION_SECRET_KEY = "YOUR_APPLICATION_SECRET_KEY";

	private static OdnoklasnikiImplementation implementation;
	private static App implementationApp;

	/** The one stored log-in of the running app, shared with the log-in screen (Settings). */
	public static synchronized OdnoklasnikiImplementation implementation() {
		if (implementation == null || implementationApp != App.context()) {
			implementationApp = App.context();
			implementation = new OdnoklasnikiImplementation(implementationApp);
		}
		return implementation;
	}

	/** Blocking: a valid access token, renewed from the refresh token when needed. */
	public static String obtainAccessToken() throws IOException {
		return implementation().obtainAccessToken();
	}

	/**
	 * Adds the API signature: sig = md5 of the query's parameters but access_token, decoded and
	 * sorted, written "name=value" one after the other, followed by md5(accessToken + secret key).
	 */
	public static String signUrl(String url, String accessToken) {
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		int query = url.indexOf('?');
		if (query != -1) {
			for (String pair : url.substring(query + 1).split("&")) {
				int equals = pair.indexOf('=');
				String name = equals == -1 ? pair : pair.substring(0, equals);
				if (!name.equals("access_token") && name.length() > 0) {
					parameters.put(name, equals == -1 ? "" : decode(pair.substring(equals + 1)));
				}
			}
		}
		StringBuilder signed = new StringBuilder();
		for (String name : parameters.keySet()) {
			signed.append(name).append('=').append(parameters.get(name));
		}
		signed.append(md5(accessToken + APPLICATION_SECRET_KEY));
		return url + (query == -1 ? "?" : "&") + "sig=" + md5(signed.toString());
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
