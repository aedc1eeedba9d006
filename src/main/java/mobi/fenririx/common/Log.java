package mobi.fenririx.common;

import java.util.HashMap;
import java.util.Map;

import com.flurry.android.FlurryAgent;

/**
 * Static logging helper over android.util.Log under one app-wide tag. Debug lines are written only in
 * debug mode; errors always.
 */
public final class Log {

    private static String logTag = "fenririx";
    private static boolean debugMode = true;
    private static long timeStart;

    private Log() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setLogTag(String tag) {
        logTag = tag;
    }

    public static void d(String message) {
        if (debugMode) {
            android.util.Log.d(logTag, String.valueOf(message));
        }
    }

    public static void d(String message, Throwable throwable) {
        if (debugMode) {
            android.util.Log.d(logTag, String.valueOf(message), throwable);
        }
    }

    public static void d(Throwable throwable) {
        if (debugMode) {
            android.util.Log.d(logTag, String.valueOf(throwable), throwable);
        }
    }

    public static void e(String message) {
        android.util.Log.e(logTag, String.valueOf(message));
    }

    public static void e(Throwable throwable) {
        android.util.Log.e(logTag, String.valueOf(throwable), throwable);
    }

    /** Starts the stopwatch that logTimeEnd reads. */
    public static void logTimeStart() {
        timeStart = System.currentTimeMillis();
    }

    /** Logs, at debug level, the time since logTimeStart under the given label. */
    public static void logTimeEnd(String label) {
        d(label + ": " + (System.currentTimeMillis() - timeStart) + " ms");
    }

    /** Sends an analytics event with its parameters given as name, value, name, value... */
    public static void toFlurry(String event, String... paramKeyValuePairs) {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i + 1 < paramKeyValuePairs.length; i += 2) {
            params.put(paramKeyValuePairs[i], paramKeyValuePairs[i + 1]);
        }
        FlurryAgent.logEvent(event, params);
        d("Flurry: " + event + " " + params);
    }
}
