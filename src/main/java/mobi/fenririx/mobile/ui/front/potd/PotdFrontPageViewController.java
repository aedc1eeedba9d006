/*
 * Drives a front-page section with two photo rows: up to three awarded photos for "yesterday" and
 * today's photos. Each row is an adapter shown through a LinearLayoutController. The constructor
 * connects each adapter to its layout and fills it from a serialized cache file if one exists.
 * update() then starts one load task per row unless that row's task is still running. Each
 * callback replaces its row's items, hands them to the adapter and rewrites the cache, and clears
 * its task field before reporting, so the listener hears onUpdateFinished once both tasks are
 * done.
 */
package mobi.fenririx.mobile.ui.front.potd;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.model.social.bcam.UpdateCardManager;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.potd.LoadPotdPhotosTask;
import mobi.fenririx.mobile.ui.potd.PotdItem;
import mobi.fenririx.mobile.ui.potd.list.PotdListActivity;
import mobi.fenririx.valentine.R;

public class PotdFrontPageViewController {

    public static interface OnUpdateStateChangedListener {
        public void onUpdateFinished(boolean failed);
    }

    private final Activity activity;
    private final AwardedPhotosListAdapter awardedPhotosListAdapter;
    private final LinearLayoutController awardedPhotosLinearLayoutController;
    private final TodayPhotosListAdapter todayPhotosListAdapter;
    private final LinearLayoutController todayPhotosLinearLayoutController;

    private LoadPotdPhotosTask loadAwardedPhotosTask;
    private LoadPotdPhotosTask loadTodayPhotosTask;
    private PotdFrontPageViewController.OnUpdateStateChangedListener onUpdateStateChangedListener;

    /**
     * These lists are kept separately from the adapters so isEmpty and the like handler work on
     * the loaded items; the awarded adapter copies this list but shares its PotdItem objects.
     */
    private final List<PotdItem> awardedItems = new ArrayList<PotdItem>();
    private final List<PotdItem> todayItems = new ArrayList<PotdItem>();

    private final CallbackAsyncTask.Callback<List<PotdItem>> loadAwardedPhotosTaskCallback =
        new CallbackAsyncTask.Callback<List<PotdItem>>() {
        public void onFinish(CallbackAsyncTask<List<PotdItem>> task, List<PotdItem> result, Throwable throwable) {
            // On success the list is replaced wholesale, even by an empty result, but
            // saveCachedAwardedPhotos skips empty lists, so the cache keeps the last non-empty
            // set.
            if (throwable == null) {
                awardedItems.clear();
                awardedItems.addAll(result);
                awardedPhotosListAdapter.setData(awardedItems);
                saveCachedAwardedPhotos(awardedItems);
            } else {
                // On failure the previously shown items stay as they are.
                Log.e(throwable);
            }

            // Must be cleared before onUpdateTaskFinished, which checks isUpdating; otherwise this
            // task would still count as running and no finish would be reported.
            loadAwardedPhotosTask = null;
            // failed reflects only the task that finishes last: if the first task fails and the
            // second succeeds, the listener gets false.
            onUpdateTaskFinished(throwable != null);
        }
    };

    private CallbackAsyncTask.Callback<List<PotdItem>> loadTodayPhotosTaskCallback =
        new CallbackAsyncTask.Callback<List<PotdItem>>() {
        public void onFinish(CallbackAsyncTask<List<PotdItem>> task, List<PotdItem> potdItems, Throwable throwable) {
            if (throwable == null) {
                todayItems.clear();
                todayItems.addAll(potdItems);
                todayPhotosListAdapter.setData(todayItems);
                saveCachedTodayPhotos(todayItems);
            } else {
                Log.e(throwable);
            }
            loadTodayPhotosTask = null;
            onUpdateTaskFinished(throwable != null);
        }
    };

    /**
     * Applies a reported like change to every card with the matching id in both rows and rebinds
     * the changed positions.
     */
    private final Handler<UpdateCardManager.LikeUpdated> likeUpdatedHandler = new Handler<UpdateCardManager.LikeUpdated>(UpdateCardManager.LikeUpdated.class) {
        protected void handle(UpdateCardManager.LikeUpdated message) {
            for (int i = 0; i < awardedItems.size(); ++i) {
                PotdItem item = awardedItems.get(i);
                // Cards whose userLike already equals the new value are skipped, so a repeated
                // message causes no rebind; likesCount is only set together with userLike.
                if (item.card != null && item.card.id.equals(message.cardId) && item.card.userLike != message.newLikeValue) {
                    item.card.userLike = message.newLikeValue;
                    item.card.likesCount = message.newLikeCount;
                    // updateItem notifies data-set observers, so the awarded
                    // LinearLayoutController rebuilds its row with new views that read the changed
                    // counts.
                    awardedPhotosListAdapter.updateItem(i, item);
                }
            }

            for (int i = 0; i < todayItems.size(); ++i) {
                PotdItem item = todayItems.get(i);
                if (item.card != null && item.card.id.equals(message.cardId) && item.card.userLike != message.newLikeValue) {
                    item.card.userLike = message.newLikeValue;
                    item.card.likesCount = message.newLikeCount;
                    todayPhotosListAdapter.updateItem(i, item);
                }
            }
        }
    };

    private AwardedPhotosListAdapter.OnItemClickListener onAwardedPhotoClickListener =
            new AwardedPhotosListAdapter.OnItemClickListener() {
        // Every awarded photo opens the same list screen for "yesterday"; the clicked position is
        // not used.
        public void onItemClick(BaseAdapter listAdapter, int position) {
            Intent intent = new Intent(activity, PotdListActivity.class);
            intent.putExtra("date", "yesterday");
            Activities.startActivity(activity, intent);
        }
    };

    public PotdFrontPageViewController(Activity activity, View view) {
        this.activity = activity;
        PictureLoader pictureLoader = PictureLoader.defaultFromActivity(activity);

        awardedPhotosListAdapter = new AwardedPhotosListAdapter(activity, pictureLoader);
        awardedPhotosListAdapter.setOnItemClickListener(onAwardedPhotoClickListener);
        // Three slots, matching the awarded adapter's three-item limit and its three place badges.
        awardedPhotosLinearLayoutController = new LinearLayoutController(activity, view, R.id.yesterday_photos, 3);
        awardedPhotosLinearLayoutController.setAdapter(awardedPhotosListAdapter);

        todayPhotosListAdapter = new TodayPhotosListAdapter(activity, pictureLoader);
        todayPhotosLinearLayoutController = new LinearLayoutController(activity, view, R.id.today_photos, 5);
        todayPhotosLinearLayoutController.setAdapter(todayPhotosListAdapter);

        // Cache files are read on the calling thread. A null result (missing or unreadable file)
        // or an empty list leaves the row empty until update() succeeds.
        ArrayList<PotdItem> cachedAwardedPhotos = loadCachedAwardedPhotos();
        if (cachedAwardedPhotos != null && !cachedAwardedPhotos.isEmpty()) {
            awardedItems.addAll(cachedAwardedPhotos);
            awardedPhotosListAdapter.setData(awardedItems);
        }

        ArrayList<PotdItem> cachedTodayPhotos = loadCachedTodayPhotos();
        if (cachedTodayPhotos != null && !cachedTodayPhotos.isEmpty()) {
            todayItems.addAll(cachedTodayPhotos);
            todayPhotosListAdapter.setData(todayItems);
        }
    }

    public void setOnUpdateStateChangedListener(PotdFrontPageViewController.OnUpdateStateChangedListener onUpdateStateChangedListener) {
        this.onUpdateStateChangedListener = onUpdateStateChangedListener;
    }

    public boolean isEmpty() {
        // The items, not the today adapter, whose count always includes the camera cell.
        return awardedItems.isEmpty() && todayItems.isEmpty();
    }

    public boolean isUpdating() {
        // A task field is non-null from update() until that task's callback runs.
        return loadAwardedPhotosTask != null || loadTodayPhotosTask != null;
    }

    public void update() {
        // A row whose task is still running is not restarted, so repeated calls start at most one
        // task per row.
        if (loadAwardedPhotosTask == null) {
            loadAwardedPhotosTask = LoadPotdPhotosTask.createUpdateTask("yesterday");
            // Three results, the most the awarded adapter keeps.
            loadAwardedPhotosTask.setMaxResults(3);
            loadAwardedPhotosTask.execute(loadAwardedPhotosTaskCallback);
        }

        if (loadTodayPhotosTask == null) {
            loadTodayPhotosTask = LoadPotdPhotosTask.createUpdateTask();
            loadTodayPhotosTask.setMaxResults(4);
            loadTodayPhotosTask.execute(loadTodayPhotosTaskCallback);
        }
    }

    private void onUpdateTaskFinished(boolean failed) {
        // Only reports once neither task is running.
        if (!isUpdating() && onUpdateStateChangedListener != null) {
            onUpdateStateChangedListener.onUpdateFinished(failed);
        }
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<PotdItem> loadCachedTodayPhotos() {
        // The cast to ArrayList happens on this return, so a cache file holding some other class
        // throws ClassCastException here rather than inside the loader.
        return loadObjectFromFileIgnoreErorrs(getTodayPhotosCacheFileName());
    }

    private static void saveCachedTodayPhotos(List<PotdItem> items) {
        if (items != null && items.size() > 0) {
            // Copied into an ArrayList because the loaders cast what they read back to ArrayList.
            ArrayList<PotdItem> itemsArrayList = new ArrayList<PotdItem>(items);
            saveObjectToFileIgnoreErorrs(itemsArrayList, getTodayPhotosCacheFileName());
        }
    }

    private static String getTodayPhotosCacheFileName() {
        // Both caches share one directory under FileDir.cache(); saving creates it if needed.
        String cacheDir = FileDir.cache() + "/front_page_cache";
        String fileName = cacheDir + "/potd_today.dat";
        return fileName;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<PotdItem> loadCachedAwardedPhotos() {
        return loadObjectFromFileIgnoreErorrs(getAwardedPhotosCacheFileName());
    }

    private static void saveCachedAwardedPhotos(List<PotdItem> items) {
        if (items != null && items.size() > 0) {
            ArrayList<PotdItem> itemsArrayList = new ArrayList<PotdItem>(items);
            saveObjectToFileIgnoreErorrs(itemsArrayList, getAwardedPhotosCacheFileName());
        }
    }

    private static String getAwardedPhotosCacheFileName() {
        String cacheDir = FileDir.cache() + "/front_page_cache";
        String fileName = cacheDir + "/potd_awarded.dat";
        return fileName;
    }

    @SuppressWarnings("unchecked")
    private static <T> T loadObjectFromFileIgnoreErorrs(String fileName) {
        // Stays null when the file is missing, unreadable or written by an incompatible class, so
        // callers must check for null.
        T object = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(fileName);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, 4096);
            ObjectInputStream objectInputStream = new ObjectInputStream(bufferedInputStream);
            // T is erased, so this cast checks nothing.
            object = (T)objectInputStream.readObject();
            objectInputStream.close();
        } catch (InvalidClassException e) {
            /* do nothing: cache file's format is bad */
        } catch (IOException e) {
            // InvalidClassException is caught first, so a stale class format is ignored silently,
            // while other I/O errors, including a missing file, are logged.
            Log.e(e);
        } catch (ClassNotFoundException e) {
            AssertDebug.fail(e);
        } finally {
            // Closes the file even when creating or reading the object stream threw before its own
            // close.
            Utils.closeSilently(fileInputStream);
        }
        return object;
    }

    private static <T> void saveObjectToFileIgnoreErorrs(T object, String fileName) {
        FileOutputStream fileOutputStream = null;
        boolean saved = false;
        try {
            File file = new File(fileName);
            File path = file.getParentFile();
            // If the directory cannot be created, opening the stream below throws and the error is
            // logged.
            if (!path.exists()) {
                path.mkdirs();
            }

            fileOutputStream = new FileOutputStream(fileName);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
            objectOutputStream.writeObject(object);
            objectOutputStream.close();
            saved = true;
        } catch (IOException e) {
            Log.e(e);
        } finally {
            Utils.closeSilently(fileOutputStream);
            // Deletes a partly written file when writing failed after the stream was opened, so
            // the next load finds no file rather than a truncated one; if opening failed, nothing
            // was created.
            if (!saved && fileOutputStream != null) {
                new File(fileName).delete();
            }
        }
    }
}
