/*
 * Scrolls the given ScrollView to x 0 and to Podcast10119's trackInfoScrollY, which is read when
 * the runnable runs, not when it is created.
 */
package dalneNia.bangladesh.playback;

import android.widget.ScrollView;

final class ScrollRestoreRunnable implements Runnable {
    final Podcast10119 audio;
    final ScrollView view;

    ScrollRestoreRunnable(Podcast10119 audio, ScrollView view) {
        this.audio = audio;
        this.view = view;
    }

    @Override
    public final void run() {
        view.scrollTo(0, audio.trackInfoScrollY);
    }
}
