/*
 * Static, stateless calls that each write one info-level log line. Of the Context arguments,
 * initialize reads only the package name and endScreen only the caller's class name; trackScreen
 * ignores its context, and nothing is buffered, so flush and clear only log their own names.
 */
package dalneNia.bangladesh.playback;

import android.content.Context;
import android.util.Log;

/**
 * The app's analytics wrapper. No analytics service is part of this build: events are written to
 * the Android log under the tag "Analytics".
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    /**
     * The private constructor keeps the class from being instantiated; every call goes through the
     * static methods.
     */
    private Analytics() {
    }

    public static void initialize(Context context) {
        Log.i(TAG, "session of " + context.getPackageName());
    }

    public static void trackScreen(Context context, String screenName) {
        Log.i(TAG, "screen " + screenName);
    }

    public static void endScreen(Context context) {
        Log.i(TAG, "screen end " + context.getClass().getSimpleName());
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void trackStoreEvent(String category, String store, String label) {
        Log.i(TAG, "store " + category + " / " + store + " / " + label);
    }

    public static void endCategory(String category) {
        Log.i(TAG, "end " + category);
    }

    public static void flush() {
        Log.i(TAG, "flush");
    }

    public static void clear() {
        Log.i(TAG, "clear");
    }
}
