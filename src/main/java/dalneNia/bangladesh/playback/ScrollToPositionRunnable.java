/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY, reading that value when run
 * rather than when the runnable is built.
 */
package dalneNia.bangladesh.playback;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Audio92883 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio92883 parent, ScrollView scrollView) {
        this.activity = parent;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
