package mobi.fenririx.mobile.model;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.rules.ExternalResource;

import com.facebook.Session;

import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.common.GcmIntentServiceValentine;
import mobi.fenririx.mobile.ui.achievements.data.Achievements;
import mobi.fenririx.mobile.ui.game_of_likes.GameOfLikes;

/**
 * A new start of the program as a new process makes it. Robolectric gives each test a new App with its own
 * data folder (preferences, database, files), but one JVM keeps the statics of the classes from the earlier
 * tests of the sandbox.
 * <p>
 * As a rule, {@code @Rule public final NewStart newStart = new NewStart();}, each test starts as a new process
 * of the app would: nobody logged in, an empty database, no Facebook session, no merged notifications,
 * singletons made anew from the running App. At its end the app's background tasks are let finish and the
 * message bus drops the test's handlers (its screens'), so that none reaches into the next test.
 * {@link #ofApp()} alone is a restart within a test: App's statics are built anew from what the app stored.
 */
public final class NewStart extends ExternalResource {

	/** A restart: App's statics (log-in, HTTP client, database) are empty, so that the next call builds them. */
	public static void ofApp() throws Exception {
		for (String name : new String[] { "auth", "httpClient", "dbOpenHelper" }) {
			set(App.class, name, null);
		}
	}

	@Override
	protected void before() throws Exception {
		ofApp();
		set(GameOfLikes.class, "instanceHolder", null);
		set(Achievements.class, "selfHolder", null);
		Session.setActiveSession(null);
		((List<?>) get(GcmIntentServiceValentine.class, "notifications")).clear();
		((AtomicInteger) get(GcmIntentServiceValentine.class, "notificationCounter")).set(0);
		((List<?>) get(GcmIntentServiceValentine.class, "pendings")).clear();
	}

	/**
	 * The app's background tasks finish, and the bus forgets the test's handlers: the next test's App and test
	 * object (whose fields may hold handlers) are made after this, so they register anew.
	 */
	@Override
	protected void after() {
		try {
			ThreadPoolExecutor tasks = (ThreadPoolExecutor) get(Class.forName("mobi.fenririx.common.async.AsyncTask"), "EXECUTOR");
			for (int i = 0; i < 500 && tasks.getActiveCount() > 0; i++) {
				Thread.sleep(20);
			}
			Map<?, ?> handlers = (Map<?, ?>) get(Handler.class, "handlers");
			synchronized (handlers) {
				handlers.clear();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object get(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
