/*
 * Opens EditPictureActivity on a 300 by 300 JPEG, red on the left half and blue on the right, and
 * checks the rendered output or the dialogs and services that follow. In ACTION_RENDER_AND_SAVE
 * mode, done presses the action button, waits for the activity to finish and decodes the output
 * file. With no action, the same button opens a ShareDialog whose lines post the card, save it to
 * the gallery or hand it to other apps. setUp starts StubServer and creates DecorationsSyncService
 * before each editor opens. tap, pick and waitFor drive the strip, drop-downs and asynchronous
 * steps the way a user would.
 */
package mobi.fenririx.mobile.ui.edit;

import static mobi.fenririx.mobile.AppTests.dialogList;
import static mobi.fenririx.mobile.AppTests.galleryCount;
import static mobi.fenririx.mobile.AppTests.installed;
import static mobi.fenririx.mobile.AppTests.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import it.sephiroth.android.library.widget.HListView;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.decorations.DecorationsSyncService;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.ShareLinkService;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.post.PostCardParams;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;
import mobi.fenririx.mobile.ui.dialogs.LogInAndGetDialog;
import mobi.fenririx.mobile.ui.dialogs.SendImageIntentChooserDialog;
import mobi.fenririx.mobile.ui.dialogs.share.ShareDialog;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/** The editor: decorations and turns change the rendered card; Done posts it; locked decorations wait for log-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    @Rule
    public final NewStart newStart = new NewStart();

    private Application app;
    /**
     * Passed as output_uri; done decodes the rendered card from this file.
     */
    private File output;

    @Before
    public void setUp() throws Exception {
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        output = new File(app.getCacheDir(), "card.jpg");
        Robolectric.buildService(DecorationsSyncService.class).create();
    }

    /** A square picture, red on the left half and blue on the right. */
    private CardData card() throws Exception {
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // Blue fill, then a red rectangle from x 0 to 150 over the full height, so the left half
        // is red.
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        canvas.drawRect(0, 0, 150, 300, red);
        File file = new File(app.getCacheDir(), "source.jpg");
        picture.compress(Bitmap.CompressFormat.JPEG, 95, new FileOutputStream(file));
        CardData card = new CardData();
        // A plain file path parsed as a Uri, with no scheme.
        card.source = Uri.parse(file.getPath());
        return card;
    }

    private EditPictureActivity edit(CardData card, String action) {
        Intent intent = new Intent(app, EditPictureActivity.class).setAction(action).putExtra("card_data", card)
                .putExtra("internal_launch", true).putExtra("origin", Integer.valueOf(1))
                .putExtra("output_uri", Uri.fromFile(output));
        return Robolectric.buildActivity(EditPictureActivity.class, intent).setup().get();
    }

    /**
     * Up to 200 rounds of looper idling and 25 ms sleeps, then a final assertion, so a condition
     * still false after that fails the test.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    /** Taps the selector's item of that title, as the user does. */
    private static void tap(Activity editor, String title) {
        HListView strip = (HListView) editor.findViewById(R.id.filterSelector);
        ListAdapter adapter = strip.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds a fresh item view through getView with no view to reuse and clicks it, so the
            // click goes through the listeners the adapter sets on it.
            View item = adapter.getView(i, null, strip);
            TextView text = (TextView) item.findViewById(R.id.title);
            // Items without a title view are skipped; if no title matches, the test fails.
            if (text != null && title.equals(text.getText().toString())) {
                item.performClick();
                return;
            }
        }
        fail("no item " + title);
    }

    private static void pick(View dropDownList, int index) {
        ((ViewGroup) dropDownList).getChildAt(0).performClick();
        ViewGroup list = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.dropdown_list);
        list.getChildAt(index).performClick();
    }

    /** Done in render-and-save mode: the activity ends with OK and the card's picture in the output. */
    private Bitmap done(final EditPictureActivity editor) throws Exception {
        editor.findViewById(R.id.action_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return BitmapFactory.decodeFile(output.getPath());
    }

    @Test
    public void effectChangesTheRenderedCard() throws Exception {
        EditPictureActivity editor = edit(card(), EditPictureActivityAbstract.ACTION_RENDER_AND_SAVE);
        editor.findViewById(R.id.selectEffect_button).performClick();
        tap(editor, "Classic");
        // Mono is tapped after Classic, so the later choice is the one rendered.
        tap(editor, "Mono");

        int left = done(editor).getPixel(160, 320);
        // Channels within 10 of each other at (160, 320), once red, mean the rendered pixel is
        // grey.
        assertTrue(Math.abs(Color.red(left) - Color.green(left)) < 10);
        assertTrue(Math.abs(Color.green(left) - Color.blue(left)) < 10);
    }

    @Test
    public void rotateTurnsTheRenderedCard() throws Exception {
        EditPictureActivity editor = edit(card(), EditPictureActivityAbstract.ACTION_RENDER_AND_SAVE);
        // Index 1 of the crop and resize list.
        pick(editor.findViewById(R.id.cropResize_dropDownList), 1);

        Bitmap result = done(editor);
        // Red is expected at (320, 160) near the top and blue at (320, 480) below it, so the red
        // left half ends on top: a quarter turn clockwise.
        assertTrue(Color.red(result.getPixel(320, 160)) > 200);
        assertTrue(Color.blue(result.getPixel(320, 480)) > 200);
    }

    @Test
    public void watermarkButtonChangesTheCardsMark() throws Exception {
        EditPictureActivity editor = edit(card(), EditPictureActivityAbstract.ACTION_RENDER_AND_SAVE);
        editor.findViewById(R.id.toggle_watermark_button).performClick();

        // The second watermark is yellow; the first, white, would keep the blue corner's blue.
        int corner = done(editor).getPixel(630, 630);
        // (630, 630) lies in the blue half; red above 100 with blue below 200 rules out a plain
        // blue corner.
        assertTrue(Color.red(corner) > 100 && Color.blue(corner) < 200);
    }

    @Test
    public void sharpenTurnsOffOnACardThatIsSharpened() throws Exception {
        CardData card = card();
        // A sharpness of 1 makes the sharpen toggle start selected, and one click turns it off.
        card.sharpness = 1;
        View sharpen = edit(card, null).findViewById(R.id.toggleSharpen_button);
        assertTrue(sharpen.isSelected());

        sharpen.performClick();
        assertFalse(sharpen.isSelected());
    }

    @Test
    public void leavingAnEditedCardAsksFirst() throws Exception {
        EditPictureActivity editor = edit(card(), null);
        editor.findViewById(R.id.selectEffect_button).performClick();
        tap(editor, "Sepia");
        // After an effect, back shows a confirmation instead of finishing; its positive button
        // then leaves.
        editor.findViewById(R.id.backButton).performClick();

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing() && !editor.isFinishing());
        confirm.findViewById(R.id.positive_button).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void lockedDecorationWaitsForLogIn() throws Exception {
        EditPictureActivity editor = edit(card(), null);
        editor.findViewById(R.id.selectFrame_button).performClick();
        tap(editor, "Gold");
        // Gold is locked: tapping it without a real log-in shows LogInAndGetDialog and keeps the
        // frame hidden.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LogInAndGetDialog);
        assertEquals(View.GONE, editor.findViewById(R.id.frameView).getVisibility());

        // A social log-in with a token expiring an hour ahead (3600000 ms); the wait holds until
        // the user is logged in and not phantom.
        App.getAuthStatic().facebookLogIn("facebook-token", System.currentTimeMillis() + 3600000, "test");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return App.getAuthStatic().isLoggedInNotPhantom();
            }
        });
        // Runs pending main-looper work so the editor has caught up with the log-in before Gold is
        // tapped again.
        shadowOf(Looper.getMainLooper()).idle();
        tap(editor, "Gold");
        assertEquals(View.VISIBLE, editor.findViewById(R.id.frameView).getVisibility());
    }

    @Test
    public void donePostsTheCardAndShowsTheFeed() throws Exception {
        final EditPictureActivity editor = edit(card(), null);
        // Without render mode, the action button opens the ShareDialog instead of rendering.
        editor.findViewById(R.id.action_button).performClick();
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.text_bcam).performClick();

        Intent post = startedService(app, PostCardService.class);
        // The post request is sent with action 0, carrying params and the CardData.
        assertEquals(0, post.getIntExtra("action", -1));
        PostCardParams params = (PostCardParams) post.getSerializableExtra("params");
        // The service renders the card and keeps it in the gallery; the editor keeps no copy of its own.
        assertTrue(params.withWatermark && params.saveToGallery);
        // Right after posting, the gallery is still empty.
        assertEquals(0, galleryCount());
        assertTrue(post.getSerializableExtra("card") instanceof CardData);
        Intent feed = shadowOf(editor).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), feed.getComponent().getClassName());
        // The editor then opens the main activity on the PAGE_ID_DOMIK page.
        assertEquals(MainActivity.PAGE_ID_DOMIK, feed.getIntExtra(MainActivity.EXTRA_SHOW_PAGE, -1));
    }

    @Test
    public void saveToGalleryKeepsOneCopy() throws Exception {
        EditPictureActivity editor = edit(card(), null);
        editor.findViewById(R.id.action_button).performClick();
        ((ShareDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.text_gallery).performClick();

        // Saving runs asynchronously, so the test polls until the gallery holds exactly one
        // picture.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return galleryCount() == 1;
            }
        });
    }

    /** "Other apps" and "Send a link": the editor stays under its chooser; a pick hands over the rendered card, or its link. */
    @Test
    public void otherAppsAndSendALinkKeepTheEditorUnderTheirChooser() throws Exception {
        for (String type : new String[] {"image/*", "text/plain"}) {
            // The messenger is registered for both image and plain-text sends, so both choosers
            // list it.
            installed(app, new Intent(Intent.ACTION_SEND).setType(type), "org.example.messenger");
        }
        final EditPictureActivity editor = edit(card(), null);
        // The same editor serves both passes, so after the first hand-over it must still be open
        // for the second.
        for (int line : new int[] {R.id.text_other, R.id.text_sendlink}) {
            editor.findViewById(R.id.action_button).performClick();
            ((ShareDialog) ShadowDialog.getLatestDialog()).findViewById(line).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowDialog.getLatestDialog() instanceof SendImageIntentChooserDialog;
                }
            });
            assertFalse(editor.isFinishing());
            // Row 0 is the messenger registered above.
            dialogList(ShadowDialog.getLatestDialog()).performItemClick(null, 0, 0);
            Intent sent = shadowOf(editor).getNextStartedActivity();
            assertEquals("org.example.messenger", sent.getComponent().getPackageName());
            if (line == R.id.text_other) {
                // The shared stream decodes to the rendered card, unrotated: red at (160, 320) and
                // blue at (480, 320).
                Bitmap card = BitmapFactory.decodeStream(app.getContentResolver().openInputStream((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)));
                assertTrue(Color.red(card.getPixel(160, 320)) > 200);
                assertTrue(Color.blue(card.getPixel(480, 320)) > 200);
            } else {
                // The text sent must be the link built from the link id that ShareLinkService was
                // started with.
                Intent upload = startedService(app, ShareLinkService.class);
                assertEquals(ShareLinkService.getLink(upload.getStringExtra(ShareLinkService.EXTRA_LINK_ID)), sent.getStringExtra(Intent.EXTRA_TEXT));
            }
        }
    }
}
