/*
 * Builds the invite intent for user id 42, registers two apps that handle it, and checks
 * InviteFirstDialog's list. Row 0 sends the invite to the messenger package, with the invite text
 * followed by the app's store link whose referrer carries the uid. Choosing row 0 also closes the
 * dialog. Row 1 opens a SendImageIntentChooserDialog that lists both installed apps.
 */
package mobi.fenririx.mobile.ui.dialogs.invite;

import static mobi.fenririx.mobile.AppTests.dialogList;
import static mobi.fenririx.mobile.AppTests.installed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.ui.dialogs.SendImageIntentChooserDialog;
import mobi.fenririx.valentine.R;

/** Inviting friends: the messengers of the list get the invite text with the inviter's referrer link. */
@RunWith(RobolectricTestRunner.class)
public class InviteFirstDialogTest {

    @Rule
    public final NewStart newStart = new NewStart();

    @Test
    public void aListedMessengerSendsTheInviteAndMoreAppsOpensTheChooser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent invite = InviteUtils.createInviteIntent(activity, "42");
        installed(activity, invite, "com.whatsapp");
        installed(activity, invite, "org.example.notes");
        InviteFirstDialog dialog = new InviteFirstDialog(activity, invite);
        dialog.show();
        ListView list = dialogList(dialog);
        // Two installed handlers still give two rows: the messenger, and the row that opens the
        // chooser.
        assertEquals(2, list.getCount());

        list.performItemClick(null, 0, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getComponent().getPackageName());
        assertEquals(activity.getString(R.string.invite_dialog_messsage) + " https://play.google.com/store/apps/details?id="
                + activity.getPackageName() + "&referrer=uid%3D42", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(dialog.isShowing());

        // A new dialog is shown because choosing row 0 closed the first one.
        dialog = new InviteFirstDialog(activity, invite);
        dialog.show();
        dialogList(dialog).performItemClick(null, 1, 1);
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof SendImageIntentChooserDialog);
        assertTrue(chooser.isShowing());
        // The chooser lists both registered apps, so it has 2 rows.
        assertEquals(2, dialogList(chooser).getCount());
    }
}
