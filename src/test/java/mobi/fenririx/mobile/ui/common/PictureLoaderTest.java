/*
 * Loads card pictures from StubServer with App's HttpClient through PictureLoader and
 * LoadPictureFromUrlCallable. One test checks that a requested picture reaches a listener, stays
 * in memory and is written to disk. Others check that a missing picture throws IOException and
 * leaves no file, and that precache mode writes the file but returns no bitmap.
 */
package mobi.fenririx.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import stubserver.StubServer;

/** Pictures come from the server's URLs through the app's client and are kept on disk and in memory. */
@RunWith(RobolectricTestRunner.class)
public class PictureLoaderTest {
    @Rule
    public final NewStart newStart = new NewStart();

    private static final String CARD_PICTURE = "http://photos.example/images/card/1_s.jpg";

    private HttpClient httpClient;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        httpClient = App.getHttpClient();
    }

    @Test
    public void requestedPictureIsReportedCachedAndKeptOnDisk() throws Exception {
        PictureLoader loader = new PictureLoader(RuntimeEnvironment.getApplication(), 4, 2);
        final String[] reported = new String[1];
        PictureLoader.OnPictureLoadedListener listener = new PictureLoader.OnPictureLoadedListener() {
            @Override
            public void onPictureLoaded(String key, Bitmap bitmap) {
                reported[0] = key;
            }
        };
        loader.addOnPictureLoadedListener(listener);
        LoadPictureFromUrlCallable callable = new LoadPictureFromUrlCallable(CARD_PICTURE, httpClient, "test_pictures");
        // Deleting any earlier file makes this load go to the server rather than to the disk.
        new File(callable.getFilePath()).delete();

        // Nothing is in memory before the request, so a non-null picture afterwards can only come
        // from this load.
        assertNull(loader.getPicture(CARD_PICTURE));
        loader.requestPhoto(CARD_PICTURE, callable);
        // Waits up to ten seconds by the clock for the listener, idling the main looper so that a
        // report posted there is delivered.
        for (long end = System.currentTimeMillis() + 10000; reported[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(CARD_PICTURE, reported[0]);
        assertNotNull(loader.getPicture(CARD_PICTURE));
        assertTrue(new File(callable.getFilePath()).exists());
        // Once on disk, the picture is decoded without the network: a client-less loader gets it.
        assertNotNull(new LoadPictureFromUrlCallable(CARD_PICTURE, null, "test_pictures").call());
    }

    @Test
    public void missingPictureFailsAndLeavesNoFile() throws Exception {
        LoadPictureFromUrlCallable callable = new LoadPictureFromUrlCallable(
                "http://photos.example/images/card/999_s.jpg", httpClient, "test_pictures");
        try {
            // fail() sits inside the try, but it throws AssertionError, which the IOException
            // catch does not catch. A call that succeeds therefore still fails the test.
            callable.call();
            fail();
        } catch (IOException expected) {
        }
        // A failed download must not leave a partial file that a later call would take as cached.
        assertFalse(new File(callable.getFilePath()).exists());
    }

    @Test
    public void precacheOnlyFillsTheDisk() throws Exception {
        LoadPictureFromUrlCallable callable = new LoadPictureFromUrlCallable(
                "http://photos.example/images/card/2_s.jpg", httpClient, "test_pictures");
        new File(callable.getFilePath()).delete();
        callable.setJustPrecache();

        // In precache mode call returns null instead of a bitmap, yet the file is written, so
        // later loads can decode it from disk.
        assertNull(callable.call());
        assertTrue(new File(callable.getFilePath()).exists());
    }
}
