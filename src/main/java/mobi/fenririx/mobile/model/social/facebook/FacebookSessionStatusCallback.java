package mobi.fenririx.mobile.model.social.facebook;

import com.facebook.Session;
import com.facebook.SessionState;

import mobi.fenririx.mobile.model.auth.Auth;

/**
 * Logs in to the app with the token of a session that opened, unless a real account is already
 * logged in, and posts every change of the session as FacebookSessionStatusBroadcast. The source
 * names the screen for analytics.
 */
public class FacebookSessionStatusCallback implements Session.StatusCallback {

	private final Auth auth;
	private final String source;

	public FacebookSessionStatusCallback(Auth auth, String source) {
		this.auth = auth;
		this.source = source;
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (exception == null && session.isOpened() && !auth.isLoggedInNotPhantom()) {
			auth.facebookLogIn(session.getAccessToken(), session.getExpirationDate().getTime(), source);
		}
		new FacebookSessionStatusBroadcast(session, state, exception).post();
	}
}
