package mobi.fenririx.mobile.model.api;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Conventions of the app's server API.
 */
public class Api {

	/**
	 * The server writes dates as ISO 8601 with a numeric zone, e.g. 2014-02-14T09:30:00+0000. A new
	 * format each call, since DateFormat is not thread-safe.
	 */
	public static DateFormat getDefaultResponseDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.US);
	}
}
