/*
 * Callable that makes sure a photo is on disk and then decodes it. When photoFilePath does not
 * exist, it downloads pictureId, used as the URL, into that file. If the file still does not
 * exist, it retries once with "_n." replaced by "_s." in the URL. It then decodes the file bounded
 * by maxWidth and maxHeight, either optimised for center crop or as a thumbnail.
 */
package mobi.fenririx.mobile.ui.game_of_likes.game;

import android.graphics.Bitmap;

import java.io.File;
import java.util.concurrent.Callable;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.http.results.FileResult;
import mobi.fenririx.mobile.common.App;

class LoadFeedPictureTask implements Callable<Bitmap> {

    private final String pictureId;
    private final String photoFilePath;
    private final int maxWidth;
    private final int maxHeight;

    /**
     * The only named mode; any other optimizeType value makes call use createBitmapThumbnail.
     */
    public static final int OPTIMIZE_FOR_CENTER_CROP = 0;

    private final int opimizeType;

    public LoadFeedPictureTask(String pictureId, String photoFilePath, int maxWidth, int maxHeight, int optimizeType) {
        this.pictureId = pictureId;
        this.photoFilePath = photoFilePath;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.opimizeType = optimizeType;
    }

    public LoadFeedPictureTask(String pictureId, String photoFilePath, int maxWidth, int maxHeight) {
        this(pictureId, photoFilePath, maxWidth, maxHeight, OPTIMIZE_FOR_CENTER_CROP);
    }

    @Override
    public Bitmap call() throws Exception {

        String url = pictureId;

        File file = new File(photoFilePath);
        // A file already at photoFilePath is reused without any request.
        if (!file.exists()) {
            // TODO: проверять ошибка или нет при загрузке
            App.getHttpClient().execute(url, new FileResult(file));

            if (!file.exists()) {
                String tmpURL = url.replace("_n.", "_s.");
                App.getHttpClient().execute(tmpURL, new FileResult(file));
            }
        }
        Bitmap bitmap;
        if (opimizeType == OPTIMIZE_FOR_CENTER_CROP) {
            bitmap = BitmapLoader.loadOptimizedForCenterCrop(photoFilePath, maxWidth, maxHeight, true);
        } else {
            bitmap = BitmapLoader.createBitmapThumbnail(photoFilePath, maxWidth, maxHeight, true);
        }
        return bitmap;

    }
}
