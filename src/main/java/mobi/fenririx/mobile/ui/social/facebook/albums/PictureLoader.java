/*
 * Downloads album covers on demand and keeps them in a soft-reference map keyed by picture id.
 * requestPhoto starts a LoadAlbumPictureTask for an id only when none is already tracked in tasks.
 * On finish, the callback caches a successful result and posts a PictureLoaded message for rows to
 * react to. Success or failure, it then drops the task from the map, so a failed cover is
 * requested again on the row's next update.
 */
package mobi.fenririx.mobile.ui.social.facebook.albums;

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
 * PictureLoader loads photos (album covers) and caches them in memory.
 */
class PictureLoader {

    private String accessToken;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    private final AbstractMap<String, Drawable> pictureCache = new SoftHashMap<String, Drawable>(100);
    private final HashMap<String, LoadAlbumPictureTask> tasks = new HashMap<String, LoadAlbumPictureTask>();

    public Drawable getPicture(String pictureId) {
        // Null when the picture has not been loaded, so callers use null to decide whether to call
        // requestPhoto.
        Drawable drawable = pictureCache.get(pictureId);
        return drawable;
    }

    public void requestPhoto(String pictureId) {
        LoadAlbumPictureTask loadAlbumPictureTask = tasks.get(pictureId);
        // An entry here means a download for this id is still running, so the call does nothing.
        if (loadAlbumPictureTask == null) {
            // The token is captured now; changing it later does not affect tasks already created.
            loadAlbumPictureTask = new LoadAlbumPictureTask(accessToken, pictureId);
            tasks.put(pictureId, loadAlbumPictureTask);
            loadAlbumPictureTask.execute(requestPictureTaskInterface);
        }
    }

    private final CallbackAsyncTask.Callback<Drawable> requestPictureTaskInterface = new CallbackAsyncTask.Callback<Drawable>() {
        @Override
        public void onFinish(CallbackAsyncTask<Drawable> task, Drawable result, Throwable e) {
            LoadAlbumPictureTask loadPictureTask = ((LoadAlbumPictureTask) task);
            if (e == null) {
                // Cached before the message is posted, so a handler that redraws and calls
                // getPicture finds the picture.
                pictureCache.put(loadPictureTask.getPictureId(), result);
                new PictureLoaded(loadPictureTask.getPictureId(), result).post();
            } else {
                Log.d(e);
            }
            // drop the finished task so the picture can be requested again
            Set<Map.Entry<String, LoadAlbumPictureTask>> entrySet = tasks.entrySet();
            Iterator<Map.Entry<String, LoadAlbumPictureTask>> iterator = entrySet.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, LoadAlbumPictureTask> entry = iterator.next();
                // Matches on the task object, so only this task's entry is removed.
                if (task.equals(entry.getValue())) {
                    iterator.remove();
                }
            }
        }
    };

    public static class PictureLoaded extends Message {
        public final String pictureId;
        public final Drawable picture;

        PictureLoaded(String pictureId, Drawable picture) {
            this.pictureId = pictureId;
            this.picture = picture;
        }
    }
}
