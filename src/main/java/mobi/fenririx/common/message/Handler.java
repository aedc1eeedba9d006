/*
 * A static registry maps each message class to weak references to its handlers; register,
 * unRegister and dispatch all lock that map. dispatch looks handlers up by the message's exact
 * runtime class, collects the live ones under the lock, and posts a single Runnable to the main
 * looper. That Runnable checks each handler is still registered before delivering. Dead references
 * are pruned by unRegister and dispatch.
 */
package mobi.fenririx.common.message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import android.os.Looper;

/**
 * Receives the bus messages of one class. The bus holds its handlers weakly, so a handler lives as long
 * as the object that keeps it. handle() runs on the main thread.
 */
public abstract class Handler<T extends Message> {

    /**
     * Weak references: the registry never keeps a handler alive. The key is the exact message
     * class.
     */
    private static final Map<Class<?>, List<WeakReference<Handler<?>>>> handlers =
            new HashMap<Class<?>, List<WeakReference<Handler<?>>>>();

    private final Class<T> messageClass;

    /** Registers the handler at once. */
    public Handler(Class<T> messageClass) {
        this(messageClass, true);
    }

    public Handler(Class<T> messageClass, boolean autoRegister) {
        this.messageClass = messageClass;
        if (autoRegister) {
            register();
        }
    }

    protected abstract void handle(T message);

    public void register() {
        synchronized (handlers) {
            List<WeakReference<Handler<?>>> list = handlers.get(messageClass);
            if (list == null) {
                list = new ArrayList<WeakReference<Handler<?>>>();
                handlers.put(messageClass, list);
            }
            // The duplicate check makes a second register() a no-op, so a handler is never
            // delivered the same message twice.
            for (WeakReference<Handler<?>> reference : list) {
                if (reference.get() == this) {
                    return;
                }
            }
            list.add(new WeakReference<Handler<?>>(this));
        }
    }

    public void unRegister() {
        synchronized (handlers) {
            List<WeakReference<Handler<?>>> list = handlers.get(messageClass);
            if (list != null) {
                for (Iterator<WeakReference<Handler<?>>> i = list.iterator(); i.hasNext();) {
                    Handler<?> handler = i.next().get();
                    // Dead references are pruned here as well.
                    if (handler == null || handler == this) {
                        i.remove();
                    }
                }
            }
        }
    }

    private boolean isRegistered() {
        synchronized (handlers) {
            List<WeakReference<Handler<?>>> list = handlers.get(messageClass);
            if (list != null) {
                for (WeakReference<Handler<?>> reference : list) {
                    if (reference.get() == this) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /** Queues the message on the main thread for the handlers registered for its class. */
    static void dispatch(final Message message) {
        // The handlers are held strongly in this list until the post runs, so none can be
        // collected in between.
        final List<Handler<?>> receivers = new ArrayList<Handler<?>>();
        synchronized (handlers) {
            // Exact class match: a message of a subclass does not reach handlers registered for
            // its superclass.
            List<WeakReference<Handler<?>>> list = handlers.get(message.getClass());
            if (list != null) {
                for (Iterator<WeakReference<Handler<?>>> i = list.iterator(); i.hasNext();) {
                    Handler<?> handler = i.next().get();
                    if (handler == null) {
                        i.remove();
                    } else {
                        receivers.add(handler);
                    }
                }
            }
        }
        if (receivers.isEmpty()) {
            return;
        }
        // Delivery is always queued, even when dispatch is called on the main thread; handlers get
        // the message in registration order.
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Handler<?> handler : receivers) {
                    // One unregistered since the post gets nothing.
                    if (handler.isRegistered()) {
                        handler.deliver(message);
                    }
                }
            }
        });
    }

    private void deliver(Message message) {
        // The cast cannot fail: dispatch only picks handlers whose messageClass equals the
        // message's class.
        handle(messageClass.cast(message));
    }
}
