/*
 * Checks that a log-in outlives a restart and that a Facebook token log-in yields a real,
 * non-phantom account. Each test logs in through App's Auth. NewStart.ofApp then clears App's
 * statics, so App.getAuthStatic and App.getHttpClient rebuild from what the app stored. The
 * rebuilt client is tested by asking the server whose session it carries.
 */
package mobi.fenririx.mobile.model.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;

import org.codehaus.jackson.JsonParser;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Log-in against the stand-in server, kept across starts. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

	@Rule
	public final NewStart newStart = new NewStart();

	private App app;

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		app = (App) RuntimeEnvironment.getApplication();
	}

	/** What the server says of the session's user: GET me with the given client. */
	static BCUser me(HttpClient client) throws Exception {
		// The DataParser hands the response's data to BCUser's parsing constructor, so the result
		// is the server's view of the user behind the client's session.
		return client.execute("https://photos.example/api/v4/me", new ApiResponseHandler<BCUser>(new DataParser<BCUser>() {
			@Override
			public BCUser parse(JsonParser parser) throws java.io.IOException {
				return new BCUser(parser);
			}
		}));
	}

	@Test
	public void phantomLogInIsKeptAcrossStarts() throws Exception {
		Auth auth = app.getAuth();
		auth.doPhantomLogIn();

		assertTrue(auth.isLoggedIn());
		assertFalse(auth.isLoggedInNotPhantom());
		assertEquals(Auth.LoginType.PHANTOM, auth.getLoginType());
		// A phantom user's profile name is "Anonymous". The Facebook test relies on this to tell a
		// real account apart.
		assertEquals("Anonymous", Profile.getInstance(app).getProfile().name);

		// The next start: App makes its Auth from the preferences and puts its cookie in a new client.
		NewStart.ofApp();
		Auth restarted = App.getAuthStatic();
		// A different object proves that ofApp dropped the old Auth and that the state checked
		// next really came from storage.
		assertNotSame(auth, restarted);
		assertTrue(restarted.isLoggedIn());
		assertEquals(auth.getUserId(), restarted.getUserId());
		assertEquals(Auth.LoginType.PHANTOM, restarted.getLoginType());
		// Asking the server through the newly built client shows that the cookie was restored into
		// that client, not only the user id.
		assertEquals(Long.toString(auth.getUserId()), me(App.getHttpClient()).uid);
	}

	@Test
	public void facebookTokenLogInMakesARealAccount() throws Exception {
		final boolean[] announced = new boolean[1];
		// Records the value of the last LoggedInChanged message. The handler is unregistered at
		// the end of the test, and NewStart also clears the bus afterwards.
		Handler<LoggedInChanged> handler = new Handler<LoggedInChanged>(LoggedInChanged.class) {
			@Override
			protected void handle(LoggedInChanged message) {
				announced[0] = message.isLoggedIn;
			}
		};
		Auth auth = app.getAuth();
		// The expiry is one hour ahead (3,600,000 ms). The log-in runs in the background, so
		// isLoggingIn is already true when the call returns.
		auth.facebookLogIn("token-of-test", System.currentTimeMillis() + 3600000, "test");
		assertTrue(auth.isLoggingIn());
		// Waits for two things: the log-in to finish and its announcement to arrive through the
		// main looper. Each round idles the looper, with at most 200 rounds of 25 ms.
		for (int i = 0; i < 200 && (auth.isLoggingIn() || !announced[0]); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertFalse(auth.isLoggingIn());
		assertTrue(announced[0]);
		assertTrue(auth.isLoggedInNotPhantom());
		NewStart.ofApp();
		// The log-in type is read back after the restart, so FACEBOOK here shows it was stored
		// rather than only held in memory.
		assertEquals(Auth.LoginType.FACEBOOK, App.getAuthStatic().getLoginType());
		assertNotEquals("Anonymous", Profile.getInstance(app).getProfile().name);
		handler.unRegister();
	}
}
