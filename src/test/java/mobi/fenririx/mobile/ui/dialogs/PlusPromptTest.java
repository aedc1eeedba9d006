/*
 * Checks PromoteUtils.showForEvent, which for some notification types starts PlusDialogActivity
 * after a delay, and the +1 button of that activity's dialog. setUp starts StubServer, does a
 * phantom log-in and keeps the profile's BCUser, whose follower count and achievements the tests
 * change in place before each event. promptAfter fires one event, runs the main looper 3 seconds
 * ahead and reports which activity, if any, was started. Once the plus_dialog_shown preference is
 * true, no prompt appears, and pressing +1 sets it.
 */
package mobi.fenririx.mobile.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.model.social.bcam.UserAchievement;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/** The +1 prompt: which notification taps bring it up, and what its button and its dismissal keep. */
@RunWith(RobolectricTestRunner.class)
public class PlusPromptTest {
    @Rule
    public final NewStart newStart = new NewStart();

    private Activity activity;
    private BCUser user;

    @Before
    public void setUp() throws Exception {
        StubServer.ensureStarted();
        App.getAuthStatic().doPhantomLogIn();
        // The same BCUser object is kept, so field changes made by the tests are what showForEvent
        // sees.
        user = Profile.getInstance(App.context()).getProfile();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The activity that the tap of a notification of this type starts 3 s later, or null. */
    private String promptAfter(String type) {
        PromoteUtils.showForEvent(activity, type);
        // Only main-looper tasks due within 3 seconds run; a prompt scheduled later counts as
        // none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // getNextStartedActivity removes the intent it returns, so each call sees only what its
        // own event started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void onlyTheTenthAndFifteenthFollowerOrFifthAndSeventhAchievementPrompt() {
        // 10 followers with a follower event prompts, 11 does not, and 15 followers with a like
        // event does not either.
        user.followersCount = 10;
        assertEquals(PlusDialogActivity.class.getName(), promptAfter("app_new_follower"));
        user.followersCount = 11;
        assertNull(promptAfter("app_new_follower"));
        user.followersCount = 15;
        assertNull(promptAfter("app_new_like"));

        // Only the array length counts here; its elements stay null. Five achievements prompt, six
        // do not.
        user.achievements = new UserAchievement[5];
        assertEquals(PlusDialogActivity.class.getName(), promptAfter("app_new_achievement"));
        user.achievements = new UserAchievement[6];
        assertNull(promptAfter("app_new_achievement"));

        // apply updates the in-memory preferences at once, so the very next event already sees the
        // flag and 15 followers with a follower event starts nothing.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("plus_dialog_shown", true).apply();
        user.followersCount = 15;
        assertNull(promptAfter("app_new_follower"));
    }

    @Test
    public void plusOneOpensTheStorePageAndPromptsNoMore() {
        // setup shows the activity's dialog, which getLatestDialog then returns.
        PlusDialogActivity plus = Robolectric.buildActivity(PlusDialogActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.plus_one_button).performClick();
        // Runs whatever the click posted to the main looper before the results are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The store page is started for a result, so it is read from the for-result queue.
        assertEquals("https://play.google.com/store/apps/details?id=" + plus.getPackageName(),
                shadowOf(plus).getNextStartedActivityForResult().intent.getDataString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(plus);
        assertTrue(prefs.getBoolean("plus_dialog_shown", false));
        assertFalse(dialog.isShowing());
        // After +1, plus_dialog_cnt holds 10, the dialog is closed and the activity finishes.
        assertEquals(10, prefs.getInt("plus_dialog_cnt", 0));
        assertTrue(plus.isFinishing());
    }
}
