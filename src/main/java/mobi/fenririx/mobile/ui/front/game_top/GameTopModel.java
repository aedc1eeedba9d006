/*
 * Owns the front-page list of game items: it fills the list from a disk cache on first read,
 * refreshes it from the network on request and writes each successful download back to the cache.
 * requestUpdate starts a GameTopLoadFeedTask whose callback replaces the list contents, saves
 * them, clears the task reference and reports the outcome to the update listener. A like-update
 * message handler edits matching items and reports each change by index to the item listener. The
 * list object itself is never replaced, so a caller holding the list from getGameTopItems sees
 * later changes.
 */
package mobi.fenririx.mobile.ui.front.game_top;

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
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.model.social.bcam.UpdateCardManager;
import mobi.fenririx.mobile.ui.game_of_likes.GameItem;

public class GameTopModel {
    public interface OnUpdateFinishedListener {
        void onUpdateFinished(boolean isOk);
    }

    public interface OnItemChangedListener {
        void onItemChanged(int index, GameItem item);
    }

    /**
     * Non-null while a load is running; isUpdating reports exactly that.
     */
    private GameTopLoadFeedTask loadGameTopTask;
    private final List<GameItem> gameTopItems;
    private OnUpdateFinishedListener onUpdateFinishedListener;
    private OnItemChangedListener onItemChangedListener;
    /**
     * Set once the list has been filled from the cache or the network; it stops the cache from
     * being read again and gates the like handler.
     */
    private boolean hasData;



    private final CallbackAsyncTask.Callback<List<GameItem>> loadGameTopTaskCallback = new CallbackAsyncTask.Callback<List<GameItem>>() {
        @Override
        public void onFinish(CallbackAsyncTask<List<GameItem>> completedTask, List<GameItem> model, Throwable error) {
            boolean isOk;
            if (error==null) {
                // Contents are replaced in place so existing references to the list stay valid.
                gameTopItems.clear();
                gameTopItems.addAll(model);
                hasData = true;

                saveCachedGameTop(gameTopItems);
                isOk = true;
            }
            else {
                Log.e(error);
                isOk = false;
            }

            // Cleared before the listener runs, so the listener sees isUpdating as false and can
            // start another load.
            loadGameTopTask = null;
            if (onUpdateFinishedListener!=null) {
                onUpdateFinishedListener.onUpdateFinished(isOk);
            }
        }
    };

    /**
     * Applies a like change to each item with the matching card id whose like value differs; a
     * repeated message therefore changes nothing and fires no callback.
     */
    private final Handler<UpdateCardManager.LikeUpdated> likeUpdatedHandler = new Handler<UpdateCardManager.LikeUpdated>(UpdateCardManager.LikeUpdated.class) {
        @Override
        protected void handle(UpdateCardManager.LikeUpdated message) {
            if (hasData) {
                for (int i = 0; i < gameTopItems.size(); i++) {
                    GameItem item = gameTopItems.get(i);
                    if (item.feedItem != null && item.feedItem.id.equals(message.cardId) && item.feedItem.userLike != message.newLikeValue) {
                        item.feedItem.userLike = message.newLikeValue;
                        item.feedItem.likesCount = message.newLikeCount;

                        if (onItemChangedListener != null) {
                            onItemChangedListener.onItemChanged(i, item);
                        }
                    }
                }
            }
        }
    };

    public GameTopModel() {
        this.gameTopItems = new ArrayList<GameItem>();
    }

    public void requestUpdate(boolean restart) {
        // Without restart, a load already running is kept and the call does nothing; with restart,
        // the running task is abandoned and a new one started.
        if (loadGameTopTask==null || restart) {
            if (loadGameTopTask!=null) {
                loadGameTopTask.abandon();
                loadGameTopTask = null;
            }
            loadGameTopTask = new GameTopLoadFeedTask();
            loadGameTopTask.execute(loadGameTopTaskCallback);
        }
    }

    public boolean isUpdating() {
        return loadGameTopTask != null;
    }

    public List<GameItem> getGameTopItems() {
        // The first read loads the cache; a missing or unreadable cache leaves the list empty, yet
        // hasData is still set, so the cache is not tried again.
        if (!hasData) {
            ArrayList<GameItem> items = loadCachedGameTop();
            gameTopItems.clear();
            if (items != null) {
                gameTopItems.addAll(items);
            }
            hasData = true;
        }

        return gameTopItems;
    }

    public void setOnUpdateFinishedListener(OnUpdateFinishedListener onUpdateFinishedListener) {
        this.onUpdateFinishedListener = onUpdateFinishedListener;
    }

    public void setOnItemChangedListener(OnItemChangedListener onItemChangedListener) {
        this.onItemChangedListener = onItemChangedListener;
    }



    private static ArrayList<GameItem> loadCachedGameTop() {
        String fileName = getGameTopCacheFileName();
        @SuppressWarnings("unchecked")
        ArrayList<GameItem> model = (ArrayList<GameItem>)loadObjectFromFileIgnoreErorrs(fileName);
        return model;
    }

    private static void saveCachedGameTop(List<GameItem> model) {
        // A null or empty list is never written, so an empty download leaves the earlier cache on
        // disk.
        if (model != null && model.size() > 0) {
            // Copied into an ArrayList because loadCachedGameTop casts what it reads back to
            // ArrayList.
            ArrayList<GameItem> modelArray = new ArrayList<GameItem>(model);
            String fileName = getGameTopCacheFileName();
            saveObjectToFileIgnoreErorrs(modelArray, fileName);
        }
    }

    private static String getGameTopCacheFileName() {
        // The cache file sits in a front_page_cache folder under the app cache directory.
        String folder = FileDir.cache() + "/front_page_cache";
        String fileName = folder + "/game_top.dat";
        return fileName;
    }

    /**
     * Returns null on every handled failure: a missing or broken file is logged as an IOException,
     * while InvalidClassException, a subclass caught first, is ignored silently, as when the
     * stored class no longer matches.
     */
    private static <T> T loadObjectFromFileIgnoreErorrs(String fileName) {
        T model = null;

        try {
            FileInputStream fis = new FileInputStream(fileName);
            try {
                BufferedInputStream bis = new BufferedInputStream(fis, 4096);
                ObjectInputStream ois = new ObjectInputStream(bis);

                @SuppressWarnings("unchecked")
                T loadedObject = (T)ois.readObject();
                model = loadedObject;
                ois.close();
            }
            finally {
                // The file stream is closed even when reading throws.
                fis.close();
            }
        }
        catch (InvalidClassException ignored) {
        }
        catch (IOException e) {
            Log.e(e);
        }
        catch (ClassNotFoundException e) {
            // Reports the class-not-found case through AssertDebug and returns null.
            AssertDebug.fail(e);
        }

        return model;
    }

    private static <T> void saveObjectToFileIgnoreErorrs(T model, String fileName) {
        try {
            File f = new File(fileName);
            File parentFile = f.getParentFile();
            // Creates the cache folder on first save, since FileOutputStream does not create
            // missing parents.
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            
            FileOutputStream fos = new FileOutputStream(fileName);
            try {
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(model);
                // Closing the object stream flushes the buffered bytes to the file before the file
                // stream is closed.
                oos.close();
            }
            finally {
                fos.close();
            }
        }
        catch (IOException e) {
            Log.e(e);
        }
    }
}
