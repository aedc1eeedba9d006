/*
 * Loads one album cover as a Drawable through a file cache. The picture id names a .jpg under the
 * cache directory. If that file exists it is decoded directly; otherwise the URL is downloaded
 * into it first. PictureLoader uses getPictureId to match the finished task to its cache entry.
 */
package mobi.fenririx.mobile.ui.social.odnoklasniki.albums;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.results.FileResult;
import mobi.fenririx.mobile.common.App;

class LoadAlbumPictureTask extends CallbackAsyncTask<Drawable> {

    private final String pictureId;
    private final String pictureUrl;

    public LoadAlbumPictureTask(String pictureId, String pictureUrl) {
        this.pictureId = pictureId;
        this.pictureUrl = pictureUrl;
    }

    public String getPictureId() {
        return pictureId;
    }

    @Override
    protected Drawable doTask() throws Exception {
        Drawable picture = fetchPhoto(pictureId);
        return picture;
    }

    private Drawable fetchPhoto(String pictureId) throws IOException {
        // The file name comes from the picture id alone, so the same id reuses an earlier download
        // while the file remains.
        String path = FileDir.cache() + "/odnoklasniki/pictures/albums/thumbnail/" + pictureId + ".jpg";
        File file = new File(path);
        if (!file.exists()) {
            App.getHttpClient().execute(pictureUrl, new FileResult(file));
        }
        // BitmapDrawable decodes the image from the file path.
        return new BitmapDrawable(path);
    }

}
