package mobi.fenririx.mobile.model.social.facebook;

import com.facebook.Session;
import com.facebook.SessionState;

import mobi.fenririx.common.message.Message;

/**
 * A change of the Facebook session, as its StatusCallback reported it; exception is null on
 * success.
 */
public class FacebookSessionStatusBroadcast extends Message {

	public final Session session;
	public final SessionState state;
	public final Exception exception;

	public FacebookSessionStatusBroadcast(Session session, SessionState state, Exception exception) {
		this.session = session;
		this.state = state;
		this.exception = exception;
	}
}
