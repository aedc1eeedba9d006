package mobi.fenririx.common.async;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doTask() on a worker thread and hands its result, or the error it threw (result null), to the
 * callback on the main thread. After abandon() the callback is not called.
 */
public abstract class CallbackAsyncTask<T> {

    public interface Callback<T> {
        void onFinish(CallbackAsyncTask<T> task, T result, Throwable throwable);
    }

    private volatile boolean abandoned;

    public CallbackAsyncTask() {
    }

    protected abstract T doTask() throws Exception;

    /** Starts the task; callback may be null. */
    public void execute(final Callback<T> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        AsyncTask.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Throwable throwable = null;
                try {
                    result = doTask();
                } catch (Throwable e) {
                    throwable = e;
                }
                if (callback == null || abandoned) {
                    return;
                }
                final T finalResult = result;
                final Throwable finalThrowable = throwable;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!abandoned) {
                            callback.onFinish(CallbackAsyncTask.this, finalResult, finalThrowable);
                        }
                    }
                });
            }
        });
    }

    public void abandon() {
        abandoned = true;
    }
}
