/*
 * Shows a ShareDialog built with OriginalImageShareAdapter for a temporary JPEG file, sets the
 * messenger line's timer drop-down to index 4 and taps that line. The tap must close the dialog
 * and start ShareLinkService with the picture URI, a timeout of 60 and a link id. It must also
 * send the messenger the link that ShareLinkService.getLink builds from that same id, so the
 * upload and the message agree.
 */
package mobi.fenririx.mobile.ui.dialogs.share;

import static mobi.fenririx.mobile.AppTests.installed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.ShareLinkService;
import mobi.fenririx.mobile.ui.common.widget.DropDownList;
import mobi.fenririx.valentine.R;

/** Sharing an original picture from the share dialog: a link line hands the messenger a link that lives as long as its timer says. */
@RunWith(RobolectricTestRunner.class)
public class OriginalImageShareAdapterTest {

    @Rule
    public final NewStart newStart = new NewStart();

    @Test
    public void whatsappGetsALinkToThePictureWithTheChosenLifetime() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The messenger is registered for plain-text sends, so the dialog has a line for it.
        installed(activity, new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.whatsapp");
        Uri picture = Uri.fromFile(File.createTempFile("original", ".jpg"));
        ShareDialog dialog = new ShareDialog(activity, App.getAuthStatic(), new OriginalImageShareAdapter(picture, activity, ShareLinkService.class));
        dialog.show();

        // Drops services started while the dialog was shown, so getNextStartedService returns the
        // one the tap started.
        shadowOf(activity).clearStartedServices();
        ((DropDownList) dialog.findViewById(R.id.timer_whatsapp)).setCurrentItemIndex(4);
        dialog.findViewById(R.id.text_whatsapp).performClick();

        assertFalse(dialog.isShowing());
        Intent upload = shadowOf(activity).getNextStartedService();
        assertEquals(ShareLinkService.class.getName(), upload.getComponent().getClassName());
        assertEquals(picture, upload.getParcelableExtra(ShareLinkService.EXTRA_URI));
        // Timer index 4 gives a timeout of 60, and -1 is returned only if the extra is missing.
        assertEquals(60, upload.getIntExtra(ShareLinkService.EXTRA_TIMEOUT, -1));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getComponent().getPackageName());
        assertEquals(ShareLinkService.getLink(upload.getStringExtra(ShareLinkService.EXTRA_LINK_ID)), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
