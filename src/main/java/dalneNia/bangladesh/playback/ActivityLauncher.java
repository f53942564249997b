package dalneNia.bangladesh.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the class that a home screen entry names: an activity through its intent, any other class
 * through its runIntent(Context).
 */
public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    public static void launchActivity(Activity activity, String className, String title) {
        try {
            Class<?> cls = Class.forName(className);
            if (Activity.class.isAssignableFrom(cls)) {
                activity.startActivity(new Intent(activity, cls));
            } else {
                cls.getMethod("runIntent", Context.class).invoke(cls.newInstance(), activity);
            }
        } catch (ReflectiveOperationException e) {
            Log.e("ActivityLauncher", "cannot start " + title + " (" + className + ")", e);
        }
    }
}
