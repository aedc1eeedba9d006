/*
 * Opens RateDialogActivity, presses one of its AlertDialog's buttons and checks the started
 * intent, the rate_dialog_shown and rate_dialog_cnt preferences, and that the activity finishes.
 * The button with id negative_button opens the market page and sets rate_dialog_shown, while
 * positive_button starts nothing and leaves the flag false. Both buttons store 8 in
 * rate_dialog_cnt.
 */
package mobi.fenririx.mobile.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.valentine.R;

/** The rate prompt's buttons reach their listeners, and every way out closes the prompt. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogActivityTest {

    @Rule
    public final NewStart newStart = new NewStart();

    @Test
    public void rateButtonOpensTheStoreAndClosesThePrompt() {
        RateDialogActivity activity = Robolectric.buildActivity(RateDialogActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.negative_button).performClick();
        // Runs the work the click posted before any assertion reads its effects.
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("rate_dialog_shown", false));
        assertFalse(dialog.isShowing());
        assertEquals(8, prefs.getInt("rate_dialog_cnt", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noThanksOnlyPostponesThePrompt() {
        RateDialogActivity activity = Robolectric.buildActivity(RateDialogActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Null means the button started no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(prefs.getBoolean("rate_dialog_shown", false));
        assertEquals(8, prefs.getInt("rate_dialog_cnt", 0));
        assertTrue(activity.isFinishing());
    }
}
