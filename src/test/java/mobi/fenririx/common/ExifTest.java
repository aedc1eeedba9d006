/*
 * Checks Exif.helper().orientation on JPEGs generated by the test. Also checks that
 * BitmapLoader.loadOptimizedForCenterCrop turns a picture by its orientation only when its last
 * argument is true.
 */
package mobi.fenririx.common;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import mobi.fenririx.mobile.model.NewStart;

/** Pictures are read with their EXIF orientation, and loaded upright when asked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifTest {

    @Rule
    public final NewStart newStart = new NewStart();

    /**
     * Writes a blank RGB JPEG of the given size with desktop ImageIO; when orientation is not
     * null, it then stores that value as the EXIF orientation tag.
     */
    private static File jpeg(int width, int height, String orientation) throws Exception {
        File file = File.createTempFile("picture", ".jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file;
    }

    @Test
    public void readsOrientationAndZeroWhenUnknown() throws Exception {
        // In the EXIF standard, orientation 6 means the picture must be turned 90 degrees
        // clockwise for display. A file with no tag and a path that does not exist both read as 0.
        assertEquals(6, Exif.helper().orientation(jpeg(40, 20, "6").getAbsolutePath()));
        assertEquals(0, Exif.helper().orientation(jpeg(40, 20, null).getAbsolutePath()));
        assertEquals(0, Exif.helper().orientation("/no/such/picture.jpg"));
    }

    @Test
    public void loaderTurnsPictureUprightOnlyWhenAsked() throws Exception {
        String path = jpeg(40, 20, "6").getAbsolutePath();

        Bitmap upright = BitmapLoader.loadOptimizedForCenterCrop(path, 20, 20, true);
        // Stored at 40×20, the picture comes back 20×40 when turned and 40×20 when not; the 20×20
        // target does not shrink it in either case.
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());

        Bitmap asStored = BitmapLoader.loadOptimizedForCenterCrop(path, 20, 20, false);
        assertEquals(40, asStored.getWidth());
        assertEquals(20, asStored.getHeight());
    }
}
