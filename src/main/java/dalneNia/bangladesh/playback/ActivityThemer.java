package dalneNia.bangladesh.playback;

import android.app.Activity;
import android.util.Log;

/**
 * Theme hook called after a screen is built. The manifest's theme is the only theme of this build,
 * so it only records the call.
 */
public final class ActivityThemer {
    private ActivityThemer() {
    }

    public static void applyTheme(Activity activity) {
        Log.d("ActivityThemer", activity.getClass().getSimpleName());
    }
}
