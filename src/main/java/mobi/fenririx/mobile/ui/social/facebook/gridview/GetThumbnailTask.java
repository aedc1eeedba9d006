/*
 * Background task that returns one photo thumbnail as a Bitmap. It downloads the image with the
 * given HttpClient into the cache directory under facebook/pictures/picture/<id>.jpg, but only
 * when that file is not already there. It then decodes the file.
 */
package mobi.fenririx.mobile.ui.social.facebook.gridview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.FileResult;

class GetThumbnailTask extends CallbackAsyncTask<Bitmap> {

    private final HttpClient httpClient;
    private final String url;
    private final String id;

    public GetThumbnailTask(HttpClient httpClient, String url, String id) {
        this.httpClient = httpClient;
        this.url = url;
        this.id = id;
    }

    @Override
    protected Bitmap doTask() throws Exception {
        String path = FileDir.cache() + "/facebook/pictures/picture/" + id + ".jpg";
        File file = new File(path);
        // The file name comes from the id alone, so a cached file is reused for that id whatever
        // url is passed.
        if (!file.exists()) {
            httpClient.execute(url, new FileResult(file));
        }
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, and that null
        // becomes the task result.
        return BitmapFactory.decodeFile(path);
    }
}
