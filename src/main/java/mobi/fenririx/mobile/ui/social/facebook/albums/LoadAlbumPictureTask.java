/*
 * Background task that gets one album cover as a Drawable, reusing a copy in the app's file cache
 * when there is one. fetchPhoto downloads the Graph API album picture for the id into the cache
 * directory under facebook/pictures/albums/thumbnail/<id>.jpg, but only when that file is missing.
 * It then decodes the file.
 */
package mobi.fenririx.mobile.ui.social.facebook.albums;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.results.FileResult;
import mobi.fenririx.mobile.common.App;

/**
 * AsyncTask which loads album picture (cover photo). 
 */
class LoadAlbumPictureTask extends CallbackAsyncTask<Drawable> {

    private String accessToken;
    private final String pictureId;

    public LoadAlbumPictureTask(String accessToken, String pictureId) {
        this.accessToken = accessToken;
        this.pictureId = pictureId;
    }

    public String getPictureId() {
        return pictureId;
    }

    @Override
    protected Drawable doTask() throws Exception {
        Drawable picture = fetchPhoto(pictureId);
        return picture;
    }

    private Drawable fetchPhoto(String id) throws IOException {
        String url = "https://graph.facebook.com/"+id+"/picture?type=album&access_token=" + accessToken;

        String path = FileDir.cache() + "/facebook/pictures/albums/thumbnail/" + id + ".jpg";
        File file = new File(path);
        // An existing file is reused without checking its age, so a cover changed later keeps the
        // old image until the cache file is removed.
        if (!file.exists()) {
            App.getHttpClient().execute(url, new FileResult(file));
        }
        // Decodes straight from the cached file path, whether it was just downloaded or already
        // present.
        return new BitmapDrawable(path);
    }
}
