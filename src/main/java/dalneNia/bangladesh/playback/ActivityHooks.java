package dalneNia.bangladesh.playback;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Lifecycle hooks that every screen calls. No outside SDK listens to them in this build: each is
 * written to the Android log under the tag "ActivityHooks".
 */
public final class ActivityHooks {
    private static final String TAG = "ActivityHooks";

    private ActivityHooks() {
    }

    private static void log(Activity activity, String event) {
        Log.d(TAG, activity.getClass().getSimpleName() + " " + event);
    }

    public static void attachRootView(Activity activity, LinearLayout rootView) {
        log(activity, "root view " + rootView);
    }

    public static void notifyCreate(Activity activity) {
        log(activity, "create");
    }

    public static void notifyStart(Activity activity) {
        log(activity, "start");
    }

    /** A screen comes back from being stopped. */
    public static void notifyRestart() {
        Log.d(TAG, "restart");
    }

    /** Runs a screen change (such as starting another screen) at the point the hooks allow it. */
    public static void runWithTransition(Activity activity, Runnable change) {
        log(activity, "transition");
        change.run();
    }

    public static void notifyResume(Activity activity) {
        log(activity, "resume");
    }

    public static void notifyPause(Activity activity) {
        log(activity, "pause");
    }

    public static void notifyStop(Activity activity) {
        log(activity, "stop");
    }

    public static void notifyDestroy(Activity activity) {
        log(activity, "destroy");
    }

    public static void notifyBackPressed(Activity activity) {
        log(activity, "back");
    }
}
