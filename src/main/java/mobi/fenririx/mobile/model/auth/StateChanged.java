package mobi.fenririx.mobile.model.auth;

import mobi.fenririx.common.message.Message;

/**
 * Posted on every change of the log-in state, the start of a log-in included (Auth.isLoggingIn).
 */
public class StateChanged extends Message {

	public final boolean isLoggedIn;

	public StateChanged(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
	}
}
