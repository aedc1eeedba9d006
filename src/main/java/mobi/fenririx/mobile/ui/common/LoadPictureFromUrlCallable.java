package mobi.fenririx.mobile.ui.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.FileResult;

/**
 * Downloads the picture at url through the app's HttpClient into the disk cache (FileDir.cache(),
 * sub-folder cacheFolder, file named from the url) and decodes it. A picture already in the cache
 * is not downloaded again.
 */
public class LoadPictureFromUrlCallable implements Callable<Bitmap> {
    public static final String DEFAULT_CACHE_FOLDER = "pictures";

    private final String url;
    private final HttpClient httpClient;
    private final String cacheFolder;
    private boolean justPrecache;
    private int minSampleSize = 1;
    private int maxWidth;
    private int maxHeight;
    private boolean keepAspect = true;

    public LoadPictureFromUrlCallable(String url, HttpClient httpClient) {
        this(url, httpClient, DEFAULT_CACHE_FOLDER);
    }

    public LoadPictureFromUrlCallable(String url, HttpClient httpClient, String cacheFolder) {
        this.url = url;
        this.httpClient = httpClient;
        this.cacheFolder = cacheFolder;
    }

    /**
     * The picture is decoded with a power-of-two sample size of at least minSampleSize that keeps it
     * no smaller than maxWidth x maxHeight; without keepAspect it is then stretched to exactly that
     * size. A size of 0 leaves that side unlimited.
     */
    public void setScaleParameters(int minSampleSize, int maxWidth, int maxHeight, boolean keepAspect) {
        this.minSampleSize = Math.max(1, minSampleSize);
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.keepAspect = keepAspect;
    }

    /**
     * call() then only fills the disk cache and returns null.
     */
    public void setJustPrecache() {
        justPrecache = true;
    }

    /**
     * Where the picture is (or will be) cached; null when there is no url.
     */
    public String getFilePath() {
        if (url == null) {
            return null;
        }
        return FileDir.cache() + "/" + cacheFolder + "/img" + url.hashCode() + ".jpg";
    }

    @Override
    public Bitmap call() throws Exception {
        if (url == null) {
            throw new IOException("No picture url");
        }
        if (FileDir.cache() == null) {
            // The app has not set its cache folder (or has ended): nowhere to keep the picture.
            throw new IOException("No cache folder");
        }
        File file = new File(getFilePath());
        if (!file.exists()) {
            httpClient.execute(url, new FileResult(file));
            if (!file.exists()) {
                throw new IOException("Picture not loaded: " + url);
            }
        }
        if (justPrecache) {
            return null;
        }
        Bitmap bitmap = decode(file.getPath());
        if (bitmap == null) {
            // A cached file that does not decode is dropped, so the next call loads it again.
            file.delete();
            throw new IOException("Picture not decoded: " + url);
        }
        return bitmap;
    }

    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = minSampleSize;
        while ((maxWidth > 0 || maxHeight > 0)
                && (maxWidth <= 0 || options.outWidth / (sampleSize * 2) >= maxWidth)
                && (maxHeight <= 0 || options.outHeight / (sampleSize * 2) >= maxHeight)) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null && !keepAspect && maxWidth > 0 && maxHeight > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
        }
        return bitmap;
    }
}
