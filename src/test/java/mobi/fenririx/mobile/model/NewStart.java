package mobi.fenririx.mobile.model;

import java.lang.reflect.Field;

import mobi.fenririx.mobile.common.App;

/**
 * A new start of the program as a new process makes it: App's statics (log-in, HTTP client, database) are
 * empty, so that the next call builds them from the running App and what it has stored. Robolectric gives
 * each test a new App with its own data folder, but keeps App's statics from the class's earlier tests.
 */
public final class NewStart {

	private NewStart() {
	}

	public static void ofApp() throws Exception {
		for (String name : new String[] { "auth", "httpClient", "dbOpenHelper" }) {
			Field field = App.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}
}
