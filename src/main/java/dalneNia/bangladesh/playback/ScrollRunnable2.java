/*
 * Scrolls the given ScrollView to the owner's saved trackInfoScrollY offset; the horizontal
 * position is always 0.
 */
package dalneNia.bangladesh.playback;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable {
   final Audio50868 owner;
    final ScrollView scrollView;

    ScrollRunnable2(Audio50868 audio,ScrollView scrollView) {
        owner=audio;
        this.scrollView =scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, owner.trackInfoScrollY);
    }
}
