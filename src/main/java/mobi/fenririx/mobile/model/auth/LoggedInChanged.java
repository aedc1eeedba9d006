package mobi.fenririx.mobile.model.auth;

import mobi.fenririx.common.message.Message;

/**
 * Posted when a log-in ends or a log-out happens.
 */
public class LoggedInChanged extends Message {

	public final boolean isLoggedIn;

	public LoggedInChanged(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
	}
}
