/*
 * Background task that returns a photo preview bitmap. It downloads from url into a per-id cache
 * file only when that file is absent, then decodes the file.
 */
package mobi.fenririx.mobile.ui.social.vkontakte.photos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.results.FileResult;
import mobi.fenririx.mobile.common.App;

class GetThumbnailTask extends CallbackAsyncTask<Bitmap> {
	private final String url;
	private final String id;

	public GetThumbnailTask(String url, String id) {
		this.url = url;
		this.id = id;
	}

	@Override
	protected Bitmap doTask() throws Exception {
		String path =  FileDir.cache() + "/vkontakte/pictures/preview/" + id + ".jpg";
		File photoFile = new File(path);

		if (!photoFile.exists()) 
			App.getHttpClient().execute(url, new FileResult(photoFile));

		// decodeFile returns null for an undecodable file, so the task can finish without an
		// exception but with a null bitmap.
		return BitmapFactory.decodeFile(path);
	}

}
