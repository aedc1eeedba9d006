/*
 * Sets up four Recorder handlers that differ in registration and message class. It posts a Ping
 * from another thread, then reads each handler's list of delivery threads after the main looper
 * runs.
 */
package mobi.fenririx.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.os.Looper;

import mobi.fenririx.mobile.model.NewStart;

/** A posted message reaches, on the main thread, only the handlers registered for its class. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageBusTest {

    @Rule
    public final NewStart newStart = new NewStart();

    public static class Ping extends Message {
    }

    public static class Pong extends Message {
    }

    private static class Recorder<T extends Message> extends Handler<T> {
        final List<Thread> threads = new ArrayList<Thread>();

        /**
         * autoRegister decides whether the handler joins the bus at construction or waits for
         * register(), as the notYetRegistered case shows.
         */
        Recorder(Class<T> messageClass, boolean autoRegister) {
            super(messageClass, autoRegister);
        }

        @Override
        protected void handle(T message) {
            threads.add(Thread.currentThread());
        }
    }

    @Test
    public void deliversOnMainThreadToRegisteredHandlersOfTheClassOnly() throws Exception {
        Recorder<Ping> registered = new Recorder<Ping>(Ping.class, true);
        Recorder<Ping> notYetRegistered = new Recorder<Ping>(Ping.class, false);
        Recorder<Ping> unregistered = new Recorder<Ping>(Ping.class, true);
        unregistered.unRegister();
        Recorder<Pong> otherClass = new Recorder<Pong>(Pong.class, true);

        Thread poster = new Thread(new Runnable() {
            @Override
            public void run() {
                new Ping().post();
            }
        });
        poster.start();
        poster.join();
        // The post has returned on its own thread, yet nothing is delivered until the main looper
        // is idled.
        assertEquals(0, registered.threads.size());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, registered.threads.size());
        assertSame(Looper.getMainLooper().getThread(), registered.threads.get(0));
        // The Ping does not reach the handler created unregistered, the one removed with
        // unRegister, or the Pong handler.
        assertEquals(0, notYetRegistered.threads.size());
        assertEquals(0, unregistered.threads.size());
        assertEquals(0, otherClass.threads.size());

        notYetRegistered.register();
        new Ping().post();
        shadowOf(Looper.getMainLooper()).idle();
        // After register, the second Ping reaches both Ping handlers: the first one's count goes
        // to 2 and the late one's to 1.
        assertEquals(2, registered.threads.size());
        assertEquals(1, notYetRegistered.threads.size());
    }
}
