/*
 * One cached thread pool, shared with CallbackAsyncTask, runs doTask; the result or error is then
 * posted to a Handler bound to the main looper, where onFinish runs. The worker threads are
 * daemons and are reused when idle.
 */
package mobi.fenririx.common.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doTask() on a worker thread, then onFinish() on the main thread with its result or the error
 * it threw.
 */
public abstract class AsyncTask<T> {

    /**
     * A cached pool starts a new thread whenever none is idle, so the number of tasks running at
     * once has no fixed bound.
     */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AsyncTask");
            // Daemon threads do not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    protected abstract T doTask() throws Exception;

    protected void onFinish(T result, Throwable exception) {
    }

    public void execute() {
        // Bound to the main looper whatever thread calls execute, so onFinish always runs on the
        // main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Throwable exception = null;
                try {
                    result = doTask();
                } catch (Throwable e) {
                    exception = e;
                }
                final T finalResult = result;
                final Throwable finalException = exception;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFinish(finalResult, finalException);
                    }
                });
            }
        });
    }
}
