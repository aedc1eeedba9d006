/*
 * Drives a small Task subclass, whose doTask records its thread and either returns "done" or
 * throws the given error. A Recorder callback logs each onFinish call's task, result, throwable
 * and thread. settle waits for the worker and then runs the main looper, so each test checks the
 * calls only after delivery could have happened.
 */
package mobi.fenririx.common.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.os.Looper;

import mobi.fenririx.mobile.model.NewStart;

/** doTask runs off the main thread; its result or error reaches the callback on the main thread, unless abandoned. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CallbackAsyncTaskTest {

    @Rule
    public final NewStart newStart = new NewStart();

    private static class Task extends CallbackAsyncTask<String> {
        private final Exception error;
        /**
         * volatile because it is written on the worker thread and polled from the test thread in
         * settle.
         */
        volatile Thread worker;

        Task(Exception error) {
            this.error = error;
        }

        @Override
        protected String doTask() throws Exception {
            worker = Thread.currentThread();
            if (error != null) {
                throw error;
            }
            return "done";
        }
    }

    private static class Recorder implements CallbackAsyncTask.Callback<String> {
        final List<Object[]> calls = new ArrayList<Object[]>();

        @Override
        public void onFinish(CallbackAsyncTask<String> task, String result, Throwable throwable) {
            // Indexes 0 to 3 hold the task, result, throwable and calling thread, in the order the
            // assertions read them.
            calls.add(new Object[] { task, result, throwable, Thread.currentThread() });
        }
    }

    /** Lets the worker finish and the main looper run what it posted. */
    private static void settle(Task task) throws InterruptedException {
        // Waits up to 200 × 10 ms = 2 s for doTask to start. task.worker must be set by then, or
        // the join below throws NullPointerException, so even the abandoned test relies on doTask
        // still running.
        for (int i = 0; i < 200 && task.worker == null; i++) {
            Thread.sleep(10);
        }
        task.worker.join(2000);
        // The short sleep gives the finished task time to post its result before the looper is
        // idled.
        Thread.sleep(50);
        // Until this idle the posted callback has not run; this call executes it on the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resultReachesCallbackOnMainThread() throws Exception {
        Task task = new Task(null);
        Recorder callback = new Recorder();
        task.execute(callback);
        settle(task);

        assertTrue(task.worker != Looper.getMainLooper().getThread());
        assertEquals(1, callback.calls.size());
        assertSame(task, callback.calls.get(0)[0]);
        assertEquals("done", callback.calls.get(0)[1]);
        assertNull(callback.calls.get(0)[2]);
        assertSame(Looper.getMainLooper().getThread(), callback.calls.get(0)[3]);
    }

    @Test
    public void errorReachesCallbackWithNullResult() throws Exception {
        IOException error = new IOException("no network");
        Task task = new Task(error);
        Recorder callback = new Recorder();
        task.execute(callback);
        settle(task);

        assertEquals(1, callback.calls.size());
        assertNull(callback.calls.get(0)[1]);
        assertSame(error, callback.calls.get(0)[2]);
        assertSame(Looper.getMainLooper().getThread(), callback.calls.get(0)[3]);
    }

    @Test
    public void abandonedTaskCallsNoOne() throws Exception {
        Task task = new Task(null);
        Recorder callback = new Recorder();
        task.execute(callback);
        // Abandoned right after execute, before any result can be delivered; settle still waits
        // for the worker.
        task.abandon();
        settle(task);

        assertEquals(0, callback.calls.size());
    }
}
