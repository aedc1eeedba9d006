/*
 * Stand-in for com.flurry.android.FlurryAgent (Flurry analytics), whose served versions lack
 * onStartSession(Context, String) and other calls of the app. There is no analytics service: sessions and events go to
 * the Android log (tag FlurryAgent) while logging is enabled, a timed event with its duration when it ends.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled = true;
    private static boolean reportLocation = true;
    private static final Map<String, Long> timedEventStarts = new HashMap<String, Long>();

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setReportLocation(boolean report) {
        reportLocation = report;
    }

    public static void onStartSession(Context context, String apiKey) {
        log("session started in " + context.getClass().getSimpleName() + (reportLocation ? ", with location" : ""));
    }

    public static void onEndSession(Context context) {
        log("session ended in " + context.getClass().getSimpleName());
    }

    public static void logEvent(String event) {
        logEvent(event, null, false);
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        logEvent(event, parameters, false);
    }

    public static void logEvent(String event, Map<String, String> parameters, boolean timed) {
        if (timed) {
            synchronized (timedEventStarts) {
                timedEventStarts.put(event, System.currentTimeMillis());
            }
        }
        log("event " + event + (parameters == null ? "" : " " + parameters));
    }

    public static void endTimedEvent(String event) {
        Long start;
        synchronized (timedEventStarts) {
            start = timedEventStarts.remove(event);
        }
        if (start != null) {
            log("event " + event + " ended after " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }
}
