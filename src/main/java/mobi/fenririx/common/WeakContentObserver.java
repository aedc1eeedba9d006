package mobi.fenririx.common;

import java.lang.ref.WeakReference;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

/**
 * A ContentObserver that holds its callback weakly, so that registering it does not keep the callback
 * alive. Once the callback is gone, getCallback() returns null and the observer unregisters itself.
 */
public abstract class WeakContentObserver<T> extends ContentObserver {

    private final WeakReference<T> callback;
    private final Context context;

    public WeakContentObserver(T callback, Context context, Handler handler) {
        super(handler);
        this.callback = new WeakReference<T>(callback);
        this.context = context;
    }

    public T getCallback() {
        T result = callback.get();
        if (result == null) {
            context.getContentResolver().unregisterContentObserver(this);
        }
        return result;
    }

    @Override
    public abstract void onChange(boolean selfChange);
}
