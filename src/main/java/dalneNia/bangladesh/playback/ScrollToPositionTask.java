/*
 * Scrolls the given ScrollView to x 0 and to trackInfoScrollY, read when the task runs rather than
 * when it is built.
 */
package dalneNia.bangladesh.playback;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
    final Audio50869 audio;
    final ScrollView view;

    ScrollToPositionTask(final Audio50869 audio, final ScrollView view) {
        this.audio = audio;
        this.view = view;
    }

    @Override
    public final void run() {
        view.scrollTo(0, audio.trackInfoScrollY);
    }
}
