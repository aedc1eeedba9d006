/*
 * Loads album cover pictures in the background, with at most one running task per picture id, and
 * keeps the results in a SoftHashMap cache. requestPhoto records a task under its id and starts
 * it. When the task finishes, the callback caches the drawable, posts a PictureLoaded message that
 * row adapters listen for, and removes the task so the id can be requested again. getPicture only
 * reads the cache and never starts a load.
 */
package mobi.fenririx.mobile.ui.social.vkontakte.albums;

import android.graphics.drawable.Drawable;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.SoftHashMap;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Message;

class PictureLoader {
	/**
	 * Posted after each successful load, carrying the picture id and the loaded drawable.
	 */
	public static class PictureLoaded extends Message {
		public final String pictureId;
		public final Drawable picture;

		PictureLoaded(String pictureId, Drawable picture) {
			this.pictureId = pictureId;
			this.picture = picture;
		}
	}
	
	private final CallbackAsyncTask.Callback<Drawable> requestPictureTaskInterface = new CallbackAsyncTask.Callback<Drawable>() {
		@Override
		public void onFinish(CallbackAsyncTask<Drawable> task, Drawable result, Throwable exception) {
			LoadAlbumPictureTask loadPictureTask = (LoadAlbumPictureTask) task;
			if (exception == null) {
				// Only successful results are cached and announced. Failures are just logged, and
				// because the task is still removed below, a later request retries.
				pictureCache.put(loadPictureTask.getPictureId(), result);
				new PictureLoaded(loadPictureTask.getPictureId(), result).post();
			} else {
				Log.d(exception);
			}
			// The finished task is removed by identity through the iterator, which allows removal
			// during the loop.
			Iterator<Map.Entry<String, LoadAlbumPictureTask>> it = tasks.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, LoadAlbumPictureTask> pair = it.next();
				if (task.equals(pair.getValue())) {
					it.remove();
				}
			}
		}	
	};

	private final AbstractMap<String, Drawable> pictureCache = new SoftHashMap<String, Drawable>(100);
	private final HashMap<String, LoadAlbumPictureTask> tasks = new HashMap<String, LoadAlbumPictureTask>();

	public Drawable getPicture(final String pictureId) {
		return pictureCache.get(pictureId);
	}

	public void requestPhoto(final String pictureId, final String url) {
		// An id with a task still in the map is not requested again.
		if (tasks.get(pictureId) == null) {
			LoadAlbumPictureTask task = new LoadAlbumPictureTask(pictureId, url);
			tasks.put(pictureId, task);
			task.execute(requestPictureTaskInterface);
		}
	}	
}
