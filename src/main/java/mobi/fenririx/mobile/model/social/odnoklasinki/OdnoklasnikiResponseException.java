package mobi.fenririx.mobile.model.social.odnoklasinki;

import java.io.IOException;

/**
 * An error that Odnoklassniki answered; errorCode is its error_code, -1 for a corrupted answer, 0
 * when it gave none.
 */
public class OdnoklasnikiResponseException extends IOException {
	private static final long serialVersionUID = 1L;

	public final int errorCode;

	public OdnoklasnikiResponseException(String message) {
		this(message, 0);
	}

	public OdnoklasnikiResponseException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}
}
