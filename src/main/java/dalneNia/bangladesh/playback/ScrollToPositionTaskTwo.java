package dalneNia.bangladesh.playback;

import android.widget.ScrollView;

/**
 * Restores the saved vertical offset trackInfoScrollY; horizontal position is always reset to 0.
 */
final class ScrollToPositionTaskTwo implements Runnable {
    final Audio50952 audio;
    final ScrollView view;

    ScrollToPositionTaskTwo(Audio50952 audio, ScrollView view) {
        this.audio = audio;
        this.view = view;
    }

    @Override
    public final void run() {
        view.scrollTo(0, audio.trackInfoScrollY);
    }
}
