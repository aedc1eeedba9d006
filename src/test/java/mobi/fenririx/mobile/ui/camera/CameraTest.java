/*
 * Drives CameraActivity under Robolectric with a camera shadow whose shutter hands back a real
 * JPEG made in setUp. Each test opens the activity, shoots with the button, a preview tap or the
 * timer, and waits on the main looper for the editor to start. The checks cover the saved picture,
 * the origin extra, a capture request with its output Uri and result, self-shot mode and the
 * countdown.
 */
package mobi.fenririx.mobile.ui.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.edit.EditPictureActivityAbstract;
import mobi.fenririx.valentine.R;

/** The camera screen: a shot reaches the editor with its picture, as the capture mode asks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.ShadowJpegCamera.class)
public class CameraTest {

    @Rule
    public final NewStart newStart = new NewStart();

    /** The device: its shutter hands over a real JPEG. */
    @Implements(Camera.class)
    public static class ShadowJpegCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow for each Camera itself. setUp fills it
         * before any activity opens.
         */
        public static byte[] jpeg;

        /**
         * Answers the shot immediately by calling only the JPEG callback with the prepared bytes
         * and a null Camera. The shutter and raw callbacks are never called.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpegCallback) {
            jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    @Before
    public void setUp() {
        // Registers one back-facing camera with id 0 and an orientation of 90, so the activity has
        // a camera to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // A 64×48 red bitmap compressed at quality 90. The NATIVE graphics mode makes compress
        // produce real JPEG bytes that can be decoded.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        ShadowJpegCamera.jpeg = out.toByteArray();
    }

    /**
     * Sets the intent's target to CameraActivity, then setup takes the activity through create,
     * start and resume.
     */
    private static CameraActivity open(Intent intent) {
        return Robolectric.buildActivity(CameraActivity.class, intent.setClass(RuntimeEnvironment.getApplication(),
                CameraActivity.class)).setup().get();
    }

    /** Waits for the saved shot to start the editor. */
    private static Intent editorStarted(CameraActivity camera, boolean forResult) throws InterruptedException {
        // Each round idles the main looper and then reads the next start: the for-result list when
        // forResult is true, the plain list otherwise. After 200 rounds of 25 ms, fail throws an
        // AssertionError, so the return after it is only there for the compiler.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult forResultIntent = forResult ? shadowOf(camera).getNextStartedActivityForResult() : null;
            Intent started = forResult ? (forResultIntent == null ? null : forResultIntent.intent)
                    : shadowOf(camera).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(25);
        }
        fail("the editor was not started");
        return null;
    }

    @Test
    public void shotOpensEditorWithThePicture() throws Exception {
        CameraActivity camera = open(new Intent());
        camera.findViewById(R.id.takeShotButton).performClick();

        Intent editor = editorStarted(camera, false);
        assertEquals(EditPictureActivity.class.getName(), editor.getComponent().getClassName());
        CardData card = (CardData) editor.getSerializableExtra("card_data");
        // The saved file has to hold exactly the bytes the camera delivered, and a plain shot has
        // origin 1.
        assertArrayEquals(ShadowJpegCamera.jpeg, Files.readAllBytes(new File(card.source.getPath()).toPath()));
        assertEquals(1, editor.getSerializableExtra("origin"));
        // The shot button must be enabled again after the shot, so another picture can be taken.
        assertTrue(camera.findViewById(R.id.takeShotButton).isEnabled());
    }

    @Test
    public void captureRequestHasTheEditorRenderIntoItsOutput() throws Exception {
        Uri output = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "requested.jpg"));
        // ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT makes the activity start the editor for a result
        // with ACTION_RENDER_AND_SAVE, the same output Uri and origin 4.
        CameraActivity camera = open(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output));
        camera.findViewById(R.id.takeShotButton).performClick();

        Intent editor = editorStarted(camera, true);
        assertEquals(EditPictureActivityAbstract.ACTION_RENDER_AND_SAVE, editor.getAction());
        assertEquals(output, editor.getParcelableExtra("output_uri"));
        assertEquals(4, editor.getSerializableExtra("origin"));
        // The editor's OK answers the request.
        shadowOf(camera).receiveResult(editor, Activity.RESULT_OK, new Intent());
        // An OK result from the editor finishes the camera and passes RESULT_OK on to whoever made
        // the request.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }

    @Test
    public void selfShotModeShootsOnATapOnThePreview() throws Exception {
        CameraActivity camera = open(new Intent());
        // Before self-shot mode is on, a tap on the preview must not shoot. The idle gives any
        // started shot the chance to show up.
        camera.findViewById(R.id.previewOverlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(camera).getNextStartedActivity());

        camera.findViewById(R.id.selfShot).performClick();
        // In self-shot mode the flash selector is hidden, and a tap on the preview then shoots.
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.flashModeSelector).getVisibility());
        camera.findViewById(R.id.previewOverlay).performClick();
        assertEquals(EditPictureActivity.class.getName(), editorStarted(camera, false).getComponent().getClassName());
    }

    @Test
    public void timerShootsOnlyAfterItsCountdown() throws Exception {
        CameraActivity camera = open(new Intent());
        // With the delay on, the countdown shows "1" right after the click and "3" after 2.1 s of
        // looper time, with no editor started yet. One more second of looper time fires the shot.
        camera.findViewById(R.id.toggleDelay).performClick();
        camera.findViewById(R.id.takeShotButton).performClick();

        TextView countdown = (TextView) camera.findViewById(R.id.contdownText);
        assertEquals("1", countdown.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("3", countdown.getText().toString());
        assertNull(shadowOf(camera).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(EditPictureActivity.class.getName(), editorStarted(camera, false).getComponent().getClassName());
    }
}
