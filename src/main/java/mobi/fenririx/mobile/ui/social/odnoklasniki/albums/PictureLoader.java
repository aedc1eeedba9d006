/*
 * requestPhoto starts at most one LoadAlbumPictureTask per picture id and records it in tasks. The
 * shared callback caches a successful drawable, posts a PictureLoaded message carrying the id, and
 * removes the finished task so the id can be requested again. A failure is only logged, so the
 * next redraw that finds no picture requests it again. getPicture reads the cache only and never
 * starts a load.
 */
package mobi.fenririx.mobile.ui.social.odnoklasniki.albums;

import android.graphics.drawable.Drawable;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.SoftHashMap;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Message;

/**
 * Loads pictures from the file cache or the web and keeps loaded pictures
 * in a soft-reference cache.
 */
class PictureLoader {

    /**
     * If the soft cache drops an entry, getPicture returns null again and the row requests the
     * picture once more, which is then decoded from the file cache without downloading.
     */
    private final AbstractMap<String, Drawable> pictureCache = new SoftHashMap<String, Drawable>(100);

    /**
     * Loads in flight, keyed by picture id.
     */
    private final HashMap<String, LoadAlbumPictureTask> tasks = new HashMap<String, LoadAlbumPictureTask>();

    public Drawable getPicture(String pictureId) {
        return pictureCache.get(pictureId);
    }

    public void requestPhoto(String pictureId, String pictureUrl) {
        if (tasks.get(pictureId) == null) {
            LoadAlbumPictureTask task = new LoadAlbumPictureTask(pictureId, pictureUrl);
            tasks.put(pictureId, task);
            task.execute(requestPictureTaskInterface);
        }
    }

    private final CallbackAsyncTask.Callback<Drawable> requestPictureTaskInterface = new CallbackAsyncTask.Callback<Drawable>() {
        @Override
        public void onFinish(CallbackAsyncTask<Drawable> task, Drawable result, Throwable exception) {
            LoadAlbumPictureTask loadPictureTask = (LoadAlbumPictureTask) task;
            if (exception == null) {
                pictureCache.put(loadPictureTask.getPictureId(), result);
                new PictureLoaded(loadPictureTask.getPictureId(), result).post();
            }
            else {
                Log.d(exception);
            }
            // Finds the entry by task identity and removes it through the iterator, since removing
            // from the map while iterating its entry set would throw
            // ConcurrentModificationException.
            Set<Map.Entry<String, LoadAlbumPictureTask>> entrySet = tasks.entrySet();
            for (Iterator<Map.Entry<String, LoadAlbumPictureTask>> iterator = entrySet.iterator(); iterator.hasNext();) {
                Map.Entry<String, LoadAlbumPictureTask> entry = iterator.next();
                if (task.equals(entry.getValue())) {
                    iterator.remove();
                }
            }
        }
    };

    /**
     * Carries the picture id so each listening row can check it against its own cover.
     */
    public static class PictureLoaded extends Message {
        PictureLoaded(String pictureId, Drawable picture) {
            this.pictureId = pictureId;
            this.picture = picture;
        }
        public final String pictureId;
        public final Drawable picture;
    }
}
