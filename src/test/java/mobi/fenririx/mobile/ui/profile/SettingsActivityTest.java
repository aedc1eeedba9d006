/*
 * Drives the settings screen with Robolectric, starting from the logged-in user's own profile
 * page. The test logs in as "Sam" and waits for the profile to show the name. It then taps the
 * top-right button and works through the rows of the SettingsActivity that starts: Facebook
 * log-in, the share-likes box, Instagram log-in through a result from its auth web screen, and
 * Facebook log-out after a confirming dialog. Each step is checked through the Auth state and
 * through the drawable resource that each row's icon was created from.
 */
package mobi.fenririx.mobile.ui.profile;

import static mobi.fenririx.mobile.AppTests.waitFor;
import static mobi.fenririx.mobile.ui.profile.ProfileTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import mobi.fenririx.mobile.AppTests;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.model.social.instagram.Instagram;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.mobile.ui.social.instagram.InstagramAuthWebActivity;
import mobi.fenririx.valentine.R;

/** The settings screen, opened by the own profile's top-right button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public final NewStart newStart = new NewStart();

    @Before
    public void setUp() {
        // Starts the server and sets touch mode, as ProfileTests shows, before any activity is
        // built.
        ProfileTests.prepare();
    }

    private static int icon(Activity activity, int id) {
        // Robolectric's shadow tells which drawable resource the ImageView's current drawable was
        // built from, so the login_1 and login_2 icons can be compared as ints.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsLogInAndOutOfFacebookAndInstagramAndKeepTheShareChoice() throws Exception {
        AppTests.logIn("Sam");
        final MainActivity main = ProfileTests.openProfilePage();
        // The name is filled in asynchronously, so waiting for "Sam" makes sure the page has
        // loaded before its top-right button is tapped.
        waitFor(() -> "Sam".equals(text(main, R.id.userName)));
        main.findViewById(R.id.top_right_button).performClick();
        final SettingsActivity settings = AppTests.started(main, SettingsActivity.class);
        final Auth auth = App.getAuthStatic();
        // login_2 goes with a logged-out Facebook row and login_1 with a logged-in one, as the
        // later asserts pair them.
        assertEquals(R.drawable.login_2, icon(settings, R.id.facebook_toggle_login));

        settings.findViewById(R.id.facebook).performClick();
        // Log-in finishes in the background, so the poll needs all three: a real (not phantom)
        // log-in, a Facebook log-in type, and the switched icon.
        waitFor(() -> auth.isLoggedInNotPhantom() && auth.getLoginType() == Auth.LoginType.FACEBOOK
                && icon(settings, R.id.facebook_toggle_login) == R.drawable.login_1);

        CheckBox shareLikes = (CheckBox) settings.findViewById(R.id.facebook_share_likes);
        boolean shared = shareLikes.isChecked();
        shareLikes.performClick();
        // The click flips the box, so isSkipTimeLine must equal the state before the click: for
        // example, a box checked before the click leaves skip on.
        assertEquals(shared, FacebookUtils.isSkipTimeLine(settings));

        settings.findViewById(R.id.instagram).performClick();
        ShadowActivity.IntentForResult login = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(InstagramAuthWebActivity.class.getName(), login.intent.getComponent().getClassName());
        // The Instagram row starts its auth screen for a result; RESULT_OK with a "token" extra is
        // fed straight back, so the web screen never runs.
        shadowOf(settings).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("token", "token1"));
        assertTrue(Instagram.instance(settings).isLoggedIn());
        assertEquals(R.drawable.login_1, icon(settings, R.id.instagram_logout));

        settings.findViewById(R.id.facebook_toggle_login).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        // Asserted right after the dialog's click with no wait, so the log-out is expected to
        // happen within that click.
        assertFalse(auth.isLoggedIn());
        assertEquals(R.drawable.login_2, icon(settings, R.id.facebook_toggle_login));

        settings.findViewById(R.id.backButton).performClick();
        // The back button finishes the screen rather than starting another.
        assertTrue(settings.isFinishing());
    }
}
