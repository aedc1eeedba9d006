/*
 * Callable that makes sure a picture exists in a local file, downloading it if needed, and then
 * decodes it scaled to fit the given bounds. A picture already in the file is never fetched again.
 * The optimize type chooses between a center-crop decode and a center-inside thumbnail.
 */
package mobi.fenririx.mobile.ui.feed;

import android.graphics.Bitmap;

import java.io.File;
import java.util.concurrent.Callable;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.http.results.FileResult;
import mobi.fenririx.mobile.common.App;

public class LoadFeedPictureTask implements Callable<Bitmap> {
    /**
     * Values accepted for the optimize type; the four-argument constructor uses
     * OPTIMIZE_FOR_CENTER_CROP.
     */
    public static final int OPTIMIZE_FOR_CENTER_CROP = 0;
    public static final int OPTIMIZE_FOR_CENTER_INSIDE = 1;

    private final String pictureId;
    private final String photoFilePath;
    private final int maxWidth;
    private final int maxHeight;
    private final int opimizeType;

    public LoadFeedPictureTask(String pictureId, String photoFilePath, int maxWidth, int maxHeight) {
        this(pictureId, photoFilePath, maxWidth, maxHeight, OPTIMIZE_FOR_CENTER_CROP);
    }

    public LoadFeedPictureTask(String pictureId, String photoFilePath, int maxWidth, int maxHeight, int opimizeType) {
        this.pictureId = pictureId;
        this.photoFilePath = photoFilePath;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.opimizeType = opimizeType;
    }


    public Bitmap call() throws Exception {

        // The picture id doubles as the download URL.
        String url = pictureId;
        File file = new File(photoFilePath);
        // An existing file is used as is, with no download at all.
        if (!file.exists()) {
            App.getHttpClient().execute(url, new FileResult(file));

            if (!file.exists()) {
                // When the first download leaves no file, a second URL is tried with every "_n."
                // replaced by "_s.", e.g. "a_n.jpg" becomes "a_s.jpg".
                String tmpURL = url.replace("_n.", "_s.");
                App.getHttpClient().execute(tmpURL, new FileResult(file));
            }
        }

        Bitmap bitmap;
        switch (opimizeType) {
        case OPTIMIZE_FOR_CENTER_CROP:
            bitmap = BitmapLoader.loadOptimizedForCenterCrop(photoFilePath, maxWidth, maxHeight, false);
            break;
        case OPTIMIZE_FOR_CENTER_INSIDE:
            bitmap = BitmapLoader.createBitmapThumbnail(photoFilePath, maxWidth, maxHeight, false);
            break;
        default:
            // An unknown optimize type throws, though only after any download has already run.
            throw new IllegalArgumentException();
        }

        return bitmap;
    }

}
