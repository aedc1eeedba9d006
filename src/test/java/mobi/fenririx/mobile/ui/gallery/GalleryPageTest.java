/*
 * Exercises the gallery screen and the screens it opens, against photos inserted into
 * Robolectric's MediaStore through the application's content resolver. Each test adds photos with
 * empty backing files, builds the activity and idles the main looper. It then clicks views or
 * dispatches touch events and checks the intents the shadows recorded, the result codes and the
 * adapter row counts. Every helper that changes the screen idles the main looper afterwards so the
 * gallery's posted work has run before anything is asserted.
 */
package mobi.fenririx.mobile.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Images.Media;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.ui.camera.CameraActivity;
import mobi.fenririx.mobile.ui.dialogs.share.ShareDialog;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.gallery.tags.AddTagsProxyActivity;
import mobi.fenririx.mobile.ui.gallery.tags.TagAdapter;
import mobi.fenririx.mobile.ui.gallery.tags.TaggedPhotosActivity;
import mobi.fenririx.valentine.R;

/** The gallery page over the phone's photos as Robolectric's content resolver holds them. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPageTest {

    @Rule
    public final NewStart newStart = new NewStart();

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Taken fresh before each test, so every test inserts into and notifies the same resolver
        // the gallery queries.
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Adds a photo (with its file) to the MediaStore; the description may be null. */
    private Uri addPhoto(String description) throws Exception {
        ContentValues values = new ContentValues();
        values.put(Media.DISPLAY_NAME, "photo.jpg");
        values.put(Media.MIME_TYPE, "image/jpeg");
        // Tests below store JSON with a "tags" field here, which is what the tags view reads the
        // photo's tags from.
        values.put(Media.DESCRIPTION, description);
        Uri photo = resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
        // The row's DATA column holds a file path the resolver chose itself, so it is read back
        // rather than set.
        Cursor cursor = resolver.query(photo, new String[] {Media.DATA}, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        // The parent directory may not exist yet; without it createNewFile would throw and the
        // photo would have no file on disk.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return photo;
    }

    private void addPhotos(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            addPhoto(null);
        }
    }

    /** The MediaStore tells its observers of a change. */
    private void notifyChange() {
        // Inserting rows alone does not make the gallery reload; this notification reaches its
        // observers, and idling lets their handlers run.
        resolver.notifyChange(Media.EXTERNAL_CONTENT_URI, null);
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by one second and runs every task due by then,
        // including delayed posts inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps (once or twice in a row) a view of the screen. */
    private static void tap(View view, int times) {
        long time = SystemClock.uptimeMillis();
        // A second tap starts 100 ms after the first, which the editor test below relies on being
        // taken as a double tap.
        for (int i = 0; i < times; i++, time += 100) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
            // Each tap is a DOWN and an UP 20 ms later at the same point (5, 5), near the view's
            // top-left corner.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        // Idling after all taps lets any delayed handling of them run before the test reads what
        // was started.
        idle();
    }

    private static ListView list(Activity gallery) {
        // The list is the first child of the container; the tags tab swaps its adapter, so this
        // same lookup serves both tabs.
        return (ListView) ((ViewGroup) gallery.findViewById(R.id.container)).getChildAt(0);
    }

    /** The cell of the first photo: row 0 is the date line, row 1 the first three photos. */
    private static View firstPhoto(Activity gallery) {
        ListView list = list(gallery);
        // The row is built fresh with no recycled view, so its cells exist even if the list has
        // not laid that row out.
        return ((ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(0);
    }

    private static Activity openGallery(Intent intent) {
        // setup() drives the activity through create, start, resume and making it visible; the
        // idle then lets the first load finish.
        Activity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        idle();
        return gallery;
    }

    @Test
    public void pickModeReturnsTheTappedPhoto() throws Exception {
        Uri photo = addPhoto(null);
        // ACTION_PICK puts the gallery in pick mode, where a tap returns the photo instead of
        // opening it.
        Activity gallery = openGallery(new Intent(Intent.ACTION_PICK));

        tap(firstPhoto(gallery), 1);

        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(photo, shadowOf(gallery).getResultIntent().getData());
    }

    @Test
    public void tapOpensTheDetailViewAndDoubleTapTheEditor() throws Exception {
        Uri photo = addPhoto(null);
        Activity gallery = openGallery(new Intent());

        tap(firstPhoto(gallery), 1);
        // getNextStartedActivity pops started intents in order, so this one is the single tap's
        // and the next pop is the double tap's.
        Intent detail = shadowOf(gallery).getNextStartedActivity();
        assertEquals(GalleryDetailViewActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(photo, detail.getParcelableExtra("initial_image_uri"));

        tap(firstPhoto(gallery), 2);
        Intent editor = shadowOf(gallery).getNextStartedActivity();
        assertEquals(EditPictureActivity.class.getName(), editor.getComponent().getClassName());
        // The origin extra is stored as an Integer, so it is compared through Integer.valueOf
        // rather than as an int.
        assertEquals(Integer.valueOf(2), editor.getSerializableExtra("origin"));
    }

    @Test
    public void cameraButtonOpensTheCamera() throws Exception {
        Activity gallery = openGallery(new Intent());

        gallery.findViewById(R.id.camera).performClick();

        assertEquals(CameraActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void photosFollowTheMediaStore() throws Exception {
        addPhotos(2);
        Activity gallery = openGallery(new Intent());
        // Two photos give two rows: the date line plus one row holding both.
        assertEquals(2, list(gallery).getAdapter().getCount());

        addPhotos(2);
        notifyChange();

        // A date line and two rows of up to three photos.
        assertEquals(3, list(gallery).getAdapter().getCount());
    }

    @Test
    public void tabsSwitchTheSource() throws Exception {
        Activity gallery = openGallery(new Intent());

        gallery.findViewById(R.id.tags_mode).performClick();
        // The tags tab swaps the list's adapter for a TagAdapter rather than replacing the list.
        assertTrue(list(gallery).getAdapter() instanceof TagAdapter);

        gallery.findViewById(R.id.instagram_mode).performClick();
        // The Instagram tab shows a login button, as no account is logged in here.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void scrollingOnHidesTheTabsAndCameraAndScrollingBackShowsThem() throws Exception {
        // Sixty photos make 20 photo rows plus the date line, enough for the list to scroll 300
        // pixels.
        addPhotos(60);
        Activity gallery = openGallery(new Intent());
        View tabs = gallery.findViewById(R.id.mode_selector);
        View camera = gallery.findViewById(R.id.camera);

        list(gallery).scrollListBy(300);
        idle();
        // Scrolling down slides the tabs up out of view (negative Y) and the camera button down
        // (positive Y).
        assertTrue(tabs.getTranslationY() < 0);
        assertTrue(camera.getTranslationY() > 0);

        list(gallery).scrollListBy(-100);
        idle();
        // Scrolling back only 100 pixels, while the list is still not at its top, already brings
        // both back to rest.
        assertEquals(0f, tabs.getTranslationY(), 0f);
        assertEquals(0f, camera.getTranslationY(), 0f);
    }

    /** Rows of the tags view: one per known tag, the tags with photos first. */
    private static View tagRow(Activity gallery, int position) {
        ListView list = list(gallery);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void aTagRowOpensItsPhotosAndItsEmptySlotAddsAPickedPhotoToIt() throws Exception {
        // Other data (a nested object) before the tags does not hide them.
        addPhoto("{\"place\":{\"city\":\"Oslo\"},\"tags\":\"food\"}");
        Uri untagged = addPhoto("{\"tags\":\"my own\"}");
        Activity gallery = openGallery(new Intent());
        gallery.findViewById(R.id.tags_mode).performClick();
        // The tags view holds this many rows, one per known tag, whatever photos carry tags.
        assertEquals(10, list(gallery).getAdapter().getCount());

        // Row 0 is "food"; its first slot shows its one photo and opens the list of that tag's
        // photos.
        tagRow(gallery, 0).findViewById(R.id.photo1).findViewById(R.id.shadow_content).performClick();
        Intent tagged = shadowOf(gallery).getNextStartedActivity();
        assertEquals(TaggedPhotosActivity.class.getName(), tagged.getComponent().getClassName());
        assertEquals("food", tagged.getStringExtra("TAG_NAME"));
        assertEquals(1, ((ArrayList<?>) tagged.getSerializableExtra("TAGGED_PHOTOS")).size());

        // With one photo in "food", the second slot is empty and opens the proxy that adds a
        // picked photo to the tag.
        tagRow(gallery, 0).findViewById(R.id.photo2).findViewById(R.id.shadow_content).performClick();
        Intent addTags = shadowOf(gallery).getNextStartedActivity();
        assertEquals(AddTagsProxyActivity.class.getName(), addTags.getComponent().getClassName());
        Activity proxy = Robolectric.buildActivity(AddTagsProxyActivity.class, addTags).setup().get();
        Intent pick = shadowOf(proxy).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Feeds the picked photo back as the gallery's result; the proxy then finishes with
        // RESULT_OK after tagging it.
        shadowOf(proxy).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(untagged));
        assertEquals(Activity.RESULT_OK, shadowOf(proxy).getResultCode());

        // The tag is written to the photo's row, so the gallery only sees it once the MediaStore
        // notifies a change.
        notifyChange();
        // Still one row per tag, and "food" now holds both photos.
        assertEquals(10, list(gallery).getAdapter().getCount());
        tagRow(gallery, 0).findViewById(R.id.photo1).findViewById(R.id.shadow_content).performClick();
        assertEquals(2, ((ArrayList<?>) shadowOf(gallery).getNextStartedActivity().getSerializableExtra("TAGGED_PHOTOS")).size());
    }

    @Test
    public void taggedPhotosOpenInTheEditor() throws Exception {
        TagAdapter.Item item = new TagAdapter.Item();
        // A real temporary file stands in for the photo so the screen finds a file at the item's
        // path.
        item.fileName = File.createTempFile("tagged", ".jpg").getPath();
        Intent intent = new Intent().putExtra("TAGGED_PHOTOS", new ArrayList<TagAdapter.Item>(Arrays.asList(item)))
                .putExtra("TAG_NAME", "food");
        Activity tagged = Robolectric.buildActivity(TaggedPhotosActivity.class, intent).setup().get();
        ListView list = (ListView) tagged.findViewById(R.id.taggedPhotos);
        // Only the controls that answer show: no +, - or Done on this screen.
        assertEquals(View.VISIBLE, tagged.findViewById(R.id.backButton).getVisibility());
        assertEquals(View.GONE, tagged.findViewById(R.id.plus_minus_buttons).getVisibility());
        assertEquals(View.GONE, tagged.findViewById(R.id.doneButton).getVisibility());

        ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0).performClick();

        Intent editor = shadowOf(tagged).getNextStartedActivity();
        assertEquals(EditPictureActivity.class.getName(), editor.getComponent().getClassName());
        assertNotNull(editor.getSerializableExtra("card_data"));
    }

    @Test
    public void theDetailViewSharesItsPhoto() throws Exception {
        Uri photo = addPhoto("{\"tags\":\"sea,sun\"}");
        // The detail view is opened on one photo, as the gallery's single tap does.
        ActivityController<GalleryDetailViewActivity> controller = Robolectric.buildActivity(GalleryDetailViewActivity.class,
                new Intent().putExtra("initial_image_uri", photo)).setup();

        controller.get().findViewById(R.id.share_button).performClick();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Saving the instance state shows the share dialog's adapter keeps the photo's URI under
        // "result", inside a bundle keyed by the adapter's class name plus ":data".
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals(photo, state.getBundle("mobi.fenririx.mobile.ui.common.OriginalImageShareAdapter:data").getParcelable("result"));
    }
}
