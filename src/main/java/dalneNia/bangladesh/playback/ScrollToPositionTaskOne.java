/*
 * Scrolls the given ScrollView to x 0 and to Audio50951's trackInfoScrollY, which is read when the
 * runnable runs, not when it is created.
 */
package dalneNia.bangladesh.playback;

import android.widget.ScrollView;

final class ScrollToPositionTaskOne implements Runnable {
    final Audio50951 audio;
    final ScrollView view;

    ScrollToPositionTaskOne(Audio50951 audio, ScrollView view) {
        this.audio = audio;
        this.view = view;
    }

    @Override
    public final void run() {
        view.scrollTo(0, audio.trackInfoScrollY);
    }
}
