package mobi.fenririx.mobile.ui.dialogs.introduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import org.codehaus.jackson.JsonParser;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/** A new user names himself: he is logged in, the server keeps the name and so does the profile. */
@RunWith(RobolectricTestRunner.class)
public class IntroduceYourselfActivityTest {

    @Rule
    public final NewStart newStart = new NewStart();

    @Before
    public void startServer() {
        StubServer.ensureStarted();
    }

    private static void waitUntilFinishing(Activity activity) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void savingANameLogsInAndKeepsItOnTheServer() throws Exception {
        assertFalse(App.getAuthStatic().isLoggedIn());
        IntroduceYourselfActivity activity = Robolectric.buildActivity(IntroduceYourselfActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.edittext)).setText("  Valentina ");
        activity.findViewById(R.id.ok_button).performClick();
        waitUntilFinishing(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(App.getAuthStatic().isLoggedIn());
        assertEquals("Valentina", Profile.getInstance(RuntimeEnvironment.getApplication()).getProfile().name);
        BCUser onServer = App.getHttpClient().execute("https://photos.example/api/v4/me",
                new ApiResponseHandler<BCUser>(new DataParser<BCUser>() {
                    @Override
                    public BCUser parse(JsonParser parser) throws java.io.IOException {
                        return new BCUser(parser);
                    }
                }));
        assertEquals("Valentina", onServer.name);
    }

    @Test
    public void laterLeavesWithoutAName() {
        IntroduceYourselfActivity activity = Robolectric.buildActivity(IntroduceYourselfActivity.class).setup().get();

        activity.findViewById(R.id.ok_button).performClick();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
