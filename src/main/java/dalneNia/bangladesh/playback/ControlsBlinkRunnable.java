package dalneNia.bangladesh.playback;

final class ControlsBlinkRunnable implements Runnable {
    final Audio92883 activity;

    ControlsBlinkRunnable(Audio92883 parent) {
        this.activity = parent;
    }

    @Override
    public final void run() {
        // Each run flips blinkVisible. The view shows when the flag was true and hides when it was
        // false, so repeated runs make the time blink.
        boolean z = false;
        if (activity.timeCurrentView != null) {
            if (activity.blinkVisible) {
                activity.timeCurrentView.setVisibility(0);
            } else {
                // 4 is INVISIBLE, which keeps the view's space so the layout does not shift.
                activity.timeCurrentView.setVisibility(4);
            }
            Audio92883 audio92883 = activity;
            if (!activity.blinkVisible) z = true;
            audio92883.blinkVisible = z;
        }
    }
}
