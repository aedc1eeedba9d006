package mobi.fenririx.mobile.ui.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import mobi.fenririx.common.Log;

/**
 * Loads pictures by key on its own worker threads and keeps the last cacheSize of them in memory.
 * A finished picture is reported on the UI thread to every listener (held weakly: there is no
 * removal); a key already requested or cached is not loaded twice.
 */
public class PictureLoader {

    public interface OnPictureLoadedListener {
        void onPictureLoaded(String key, Bitmap bitmap);
    }

    public interface PictureLoaderProvider {
        PictureLoader getPictureLoader();
    }

    private final LruCache<String, Bitmap> cache;
    private final ExecutorService executor;
    private final Map<String, Future<?>> requests = new HashMap<String, Future<?>>();
    private final Map<OnPictureLoadedListener, Boolean> listeners = new WeakHashMap<OnPictureLoadedListener, Boolean>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PictureLoader(Context context, int cacheSize, int threadCount) {
        this.cache = new LruCache<String, Bitmap>(Math.max(1, cacheSize));
        int threads = Math.max(1, threadCount);
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "PictureLoader");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        });
        // Idle workers end, so a loader that is no longer used keeps no threads.
        pool.allowCoreThreadTimeOut(true);
        this.executor = pool;
    }

    /**
     * The activity's shared loader when it provides one, else a loader of its own.
     */
    public static PictureLoader defaultFromActivity(Activity activity) {
        if (activity instanceof PictureLoaderProvider) {
            return ((PictureLoaderProvider) activity).getPictureLoader();
        }
        return new PictureLoader(activity, 16, 1);
    }

    public void addOnPictureLoadedListener(OnPictureLoadedListener listener) {
        listeners.put(listener, Boolean.TRUE);
    }

    /**
     * The cached picture, or null when it is not (yet) loaded or key is null.
     */
    public Bitmap getPicture(String key) {
        return key == null ? null : cache.get(key);
    }

    /**
     * A picture already held is not loaded again, but reported to the listeners (posted, as a load is), so a
     * caller that waits for it gets it; the adapters ask only when getPicture finds none, so none of them loops.
     */
    public void requestPhoto(final String key, final Callable<Bitmap> loader) {
        if (key == null || loader == null) {
            return;
        }
        final Bitmap cached = cache.get(key);
        if (cached != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(key, cached);
                }
            });
            return;
        }
        synchronized (requests) {
            if (requests.containsKey(key)) {
                return;
            }
            requests.put(key, executor.submit(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try {
                        bitmap = loader.call();
                    } catch (Exception e) {
                        Log.e(e);
                    }
                    final Bitmap result = bitmap;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoaded(key, result);
                        }
                    });
                }
            }));
        }
    }

    /**
     * Drops a request that has not finished; unknown or null keys are ignored.
     */
    public void cancelRequest(String key) {
        if (key == null) {
            return;
        }
        synchronized (requests) {
            Future<?> future = requests.remove(key);
            if (future != null) {
                future.cancel(false);
            }
        }
    }

    private void onLoaded(String key, Bitmap bitmap) {
        synchronized (requests) {
            if (requests.remove(key) == null) {
                // cancelled meanwhile
                return;
            }
        }
        if (bitmap == null) {
            return;
        }
        cache.put(key, bitmap);
        notifyListeners(key, bitmap);
    }

    private void notifyListeners(String key, Bitmap bitmap) {
        for (OnPictureLoadedListener listener : new ArrayList<OnPictureLoadedListener>(listeners.keySet())) {
            if (listener != null) {
                listener.onPictureLoaded(key, bitmap);
            }
        }
    }
}
