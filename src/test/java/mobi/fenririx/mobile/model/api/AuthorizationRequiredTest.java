/*
 * Checks how API errors reach a running task and the log-in. Each test logs in a fresh phantom
 * user against StubServer, runs a FollowUserTask through its callback, and waits on the main
 * looper for it to finish. Any server error must fail the task with UnexpectedResponseException,
 * and only an ended session must also log the app out.
 */
package mobi.fenririx.mobile.model.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.bcam.FollowUserTask;

import org.apache.http.client.methods.HttpDelete;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The envelope's errors: an API error fails the task; "authorization required" also reaches Auth. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationRequiredTest {

	@Rule
	public final NewStart newStart = new NewStart();

	private App app;

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		app = (App) RuntimeEnvironment.getApplication();
		// A fresh phantom user of its own.
		app.getAuth().doPhantomLogIn();
	}

	/**
	 * Runs a follow of the given uid and returns the throwable its callback received, or null on
	 * success. The one-slot arrays are final holders the anonymous callback can write into. Each
	 * round sleeps and idles the main looper so that a callback posted there can run. After 200
	 * rounds of 25 ms, about five seconds, the loop gives up and assertTrue fails the test.
	 */
	private Throwable follow(String uid) throws Exception {
		final Throwable[] error = new Throwable[1];
		final boolean[] done = new boolean[1];
		new FollowUserTask(uid, FollowUserTask.RelationAction.RELATION_FOLLOW, app.getAuth(), app.getDefaultHttpClient())
				.execute(new CallbackAsyncTask.Callback<Integer>() {
					@Override
					public void onFinish(CallbackAsyncTask<Integer> task, Integer result, Throwable throwable) {
						error[0] = throwable;
						done[0] = true;
					}
				});
		for (int i = 0; i < 200 && !done[0]; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done[0]);
		return error[0];
	}

	@Test
	public void unknownUserFailsWithTheServersErrorAndKeepsTheLogIn() throws Exception {
		// No user has this uid, so the server answers with an error envelope whose message starts
		// with "error_code 404". Being logged in must survive such an error.
		Throwable error = follow("999999");

		assertTrue(error instanceof UnexpectedResponseException);
		assertTrue(error.getMessage(), error.getMessage().startsWith("error_code 404"));
		assertTrue(app.getAuth().isLoggedIn());
	}

	@Test
	public void sessionEndedOnTheServerLogsOutHere() throws Exception {
		Auth auth = app.getAuth();
		// The server forgets the session behind the app's back.
		HttpDelete end = new HttpDelete("https://photos.example/api/v4/sessions");
		// The cookie is copied from Auth's own cookie, so the server ends exactly the session the
		// app still holds.
		end.setHeader("Cookie", auth.getCookie().getName() + "=" + auth.getCookie().getValue());
		new HttpClient(app).execute(end, new ApiResponseHandler<Void>());

		Throwable error = follow(Long.toString(auth.getUserId()));

		assertTrue(error instanceof UnexpectedResponseException);
		// This idle runs any log-out the task posted to the main looper, so the assertions see it.
		// After the log-out the user id reads -1.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(auth.isLoggedIn());
		assertEquals(-1, auth.getUserId());
	}
}
