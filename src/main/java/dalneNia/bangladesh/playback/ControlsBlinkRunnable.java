package dalneNia.bangladesh.playback;

import android.view.View;

final class ControlsBlinkRunnable implements Runnable {
    final Audio92883 activity;

    ControlsBlinkRunnable(Audio92883 parent) {
        this.activity = parent;
    }

    @Override
    public final void run() {
        // Each run flips blinkVisible. The view shows when the flag was true and hides when it was
        // false, so repeated runs make the time blink.
        if (activity.timeCurrentView != null) {
            if (activity.blinkVisible) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the view's space, so the layout does not shift.
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
