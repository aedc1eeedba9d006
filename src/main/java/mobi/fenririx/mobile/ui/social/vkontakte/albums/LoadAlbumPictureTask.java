/*
 * Background task that yields an album cover thumbnail as a Drawable. The first call for an id
 * downloads the image into a disk cache file named by that id, and later calls decode the stored
 * file. PictureLoader uses getPictureId to match a finished task to its cache entry.
 */
package mobi.fenririx.mobile.ui.social.vkontakte.albums;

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
	private final String url;

	public LoadAlbumPictureTask(String pictureId, String url) {
		this.pictureId = pictureId;
		this.url = url;
	}

	public String getPictureId() {
		return pictureId;
	}

	@Override
	protected Drawable doTask() throws Exception {
		return fetchPhoto(pictureId);
	}

	private Drawable fetchPhoto(String pictureId) throws IOException {
		// One file per id, e.g. id "123" maps to .../vkontakte/pictures/albums/thumbnail/123.jpg,
		// so the same id always reuses the same file.
		String path =  FileDir.cache() + "/vkontakte/pictures/albums/thumbnail/" + pictureId + ".jpg";
		File photoFile = new File(path);

		// An existing file skips the network. Exceptions from the download reach the task
		// callback.
		if (!photoFile.exists()) {
			App.getHttpClient().execute(url, new FileResult(photoFile));
		}

		return new BitmapDrawable(path);
	}

}
