package mobi.fenririx.mobile.model.api;

import java.io.IOException;

/**
 * The server answered, but not as the API says: an error in its envelope or a body that the
 * parsers can't read.
 */
public class UnexpectedResponseException extends IOException {

	public UnexpectedResponseException(String message) {
		super(message);
	}

	public UnexpectedResponseException(Throwable cause) {
		super(cause);
	}
}
