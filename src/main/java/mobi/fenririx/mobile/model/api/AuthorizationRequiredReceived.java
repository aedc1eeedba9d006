package mobi.fenririx.mobile.model.api;

import mobi.fenririx.common.message.Message;

/**
 * Posted when the server refuses a request because the session is not (or no longer) logged in.
 */
public class AuthorizationRequiredReceived extends Message {
}
