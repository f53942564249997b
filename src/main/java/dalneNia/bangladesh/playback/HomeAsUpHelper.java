package dalneNia.bangladesh.playback;

import android.app.Activity;

public final class HomeAsUpHelper {
    private boolean homeAsUp;
    private boolean checked;

    public final boolean shouldUseHomeAsUp(Activity currentActivity, String upActivity) {
        boolean result = false;

        // The answer is computed once per instance. Later calls return it even with different
        // arguments.
        if (!checked) {
            String logMessage = "shouldUseHomeAsUp called from " + currentActivity;

            // Use Home as Up unless the up activity is "none" and no up target is found
            if (!"none".equals(upActivity) || MenuHelper.getUpTarget(currentActivity) != null) {
                result = true;
            }
            homeAsUp = result;
            checked = true;
        }

        return homeAsUp;
    }
}
