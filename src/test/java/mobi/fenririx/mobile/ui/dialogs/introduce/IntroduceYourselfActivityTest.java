/*
 * Runs IntroduceYourselfActivity with native graphics against StubServer. Saving a name must log
 * the user in, finish with RESULT_OK and leave the trimmed name both in the local Profile and in
 * the server's user record. An avatar chosen from the gallery or the camera must reach the server
 * byte for byte. chooseAndSave takes the path tap avatar, pick source, deliver result, press OK,
 * then downloads the profile's pic URL so the caller can compare it with the JPEG it wrote. Saving
 * completes only after work the test must let run, so waitUntilFinishing polls for it.
 */
package mobi.fenririx.mobile.ui.dialogs.introduce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.http.util.EntityUtils;

import org.codehaus.jackson.JsonParser;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import mobi.fenririx.mobile.AppTests;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.ui.camera.CameraActivity;
import mobi.fenririx.mobile.ui.gallery.GalleryActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.mobile.ui.profile.ProfileTests;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/**
 * A new user names himself: he is logged in, the server keeps the name and so does the profile; an avatar
 * from the gallery or the camera goes up with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroduceYourselfActivityTest {

    @Rule
    public final NewStart newStart = new NewStart();

    @Before
    public void startServer() {
        StubServer.ensureStarted();
    }

    /**
     * Sleeps 20 ms and idles the main looper per round for up to 10 seconds; on timeout it returns
     * silently, so callers assert on finishing or the result code afterwards.
     */
    private static void waitUntilFinishing(Activity activity) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void savingANameLogsInAndKeepsItOnTheServer() throws Exception {
        // Starting logged out shows that the log-in checked later comes from saving the name.
        assertFalse(App.getAuthStatic().isLoggedIn());
        IntroduceYourselfActivity activity = Robolectric.buildActivity(IntroduceYourselfActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.edittext)).setText("  Valentina ");
        // The surrounding spaces must be dropped: both the profile and the server are expected to
        // hold exactly "Valentina".
        activity.findViewById(R.id.ok_button).performClick();
        waitUntilFinishing(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(App.getAuthStatic().isLoggedIn());
        assertEquals("Valentina", Profile.getInstance(RuntimeEnvironment.getApplication()).getProfile().name);
        // Reads the user back from the server's me endpoint, parsing the JSON into a BCUser, so
        // the check covers what the server stored and not only the local profile.
        BCUser onServer = App.getHttpClient().execute("https://photos.example/api/v4/me",
                new ApiResponseHandler<BCUser>(new DataParser<BCUser>() {
                    @Override
                    public BCUser parse(JsonParser parser) throws java.io.IOException {
                        return new BCUser(parser);
                    }
                }));
        assertEquals("Valentina", onServer.name);
    }

    /**
     * A single-colour 60 by 60 picture compressed as JPEG at quality 90; these exact bytes must
     * later come back from the server.
     */
    private static byte[] jpeg(int colour) {
        Bitmap picture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Draws the drawable scaled into 40 by 40 and samples pixel (20, 20), giving its middle colour
     * whatever its real size.
     */
    private static int centre(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 40, 40);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(20, 20);
    }

    /** Taps the avatar, picks the source and OK; the server's avatar afterwards. */
    private static byte[] chooseAndSave(IntroduceYourselfActivity activity, int source, Intent result, byte[] shot)
            throws Exception {
        // The source index picks the dialog item: the tests use 1 for the gallery and 0 for the
        // camera, and a non-null shot selects the camera branch below.
        activity.findViewById(R.id.avatar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (shot != null) {
            assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
            Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // Writes the shot into the file named by EXTRA_OUTPUT, as a camera app would, before
            // any result is delivered.
            Files.write(new File(output.getPath()).toPath(), shot);
            // The screen is turned while the camera is open: it is made anew from its saved state.
            Bundle state = new Bundle();
            // The result goes to the new instance, so the chosen output file must survive through
            // the saved state for the shot to be found.
            InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
            activity = Robolectric.buildActivity(IntroduceYourselfActivity.class).setup(state).get();
            // Delivered with the request code of the original start, since the new instance
            // started nothing itself.
            shadowOf(activity).callOnActivityResult(started.requestCode, Activity.RESULT_OK, result);
        } else {
            assertEquals(GalleryActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(Intent.ACTION_PICK, started.intent.getAction());
            // receiveResult matches the intent to its pending request and delivers the picked URI
            // to the same instance.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        }
        activity.findViewById(R.id.ok_button).performClick();
        waitUntilFinishing(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String pic = Profile.getInstance(RuntimeEnvironment.getApplication()).getProfile().pic;
        // Fetches the raw bytes at the profile's pic URL; callers compare arrays, so any
        // re-encoding of the upload fails the test.
        return App.getHttpClient().execute(pic, response -> EntityUtils.toByteArray(response.getEntity()));
    }

    @Test
    public void anAvatarFromTheGalleryOrTheCameraGoesUpWithTheName() throws Exception {
        // Logged in as Hana; tapping the avatar on the profile page must start
        // IntroduceYourselfActivity.
        AppTests.logIn("Hana");
        MainActivity main = ProfileTests.openProfilePage();
        ImageView header = (ImageView) main.findViewById(R.id.avatar);
        header.performClick();
        IntroduceYourselfActivity activity = AppTests.started(main, IntroduceYourselfActivity.class);

        // A blue picture put on the phone, picked in the gallery.
        byte[] blue = jpeg(Color.BLUE);
        // A MediaStore row is inserted and its DATA path read back, then the blue JPEG is written
        // there so the content URI opens real bytes.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "blue.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri photo = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(photo,
                new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), blue);
        // The name stays Hana because no text was typed, and only the avatar changes.
        assertArrayEquals(blue, chooseAndSave(activity, 1, new Intent().setData(photo), null));
        assertEquals("Hana", Profile.getInstance(RuntimeEnvironment.getApplication()).getProfile().name);
        // The profile header shows the new avatar.
        AppTests.waitFor(() -> Color.red(centre(header.getDrawable())) < 0x40 && Color.blue(centre(header.getDrawable())) > 0xc0);

        byte[] red = jpeg(Color.RED);
        // A fresh instance must first show the blue avatar the user now has, before the red camera
        // shot replaces it.
        activity = Robolectric.buildActivity(IntroduceYourselfActivity.class).setup().get();
        // The screen shows the avatar that the user has.
        ImageView avatar = (ImageView) activity.findViewById(R.id.avatar);
        AppTests.waitFor(() -> Color.blue(centre(avatar.getDrawable())) > 0xc0);
        // The camera result intent is empty; the picture arrives only through the output file.
        assertArrayEquals(red, chooseAndSave(activity, 0, new Intent(), red));
    }

    @Test
    public void laterLeavesWithoutAName() {
        IntroduceYourselfActivity activity = Robolectric.buildActivity(IntroduceYourselfActivity.class).setup().get();

        // OK with no name typed leaves the activity open.
        activity.findViewById(R.id.ok_button).performClick();
        assertFalse(activity.isFinishing());

        // The cancel view finishes with RESULT_CANCELED.
        activity.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
