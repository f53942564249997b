package dalneNia.bangladesh.playback;

import android.widget.ScrollView;

/**
 * Scrolls the view to x 0 and the activity's trackInfoScrollY, read when the runnable runs rather
 * than when it is built.
 */
final class ScrollRunnable implements Runnable {

    final ScrollView view;

    final Audio50863 audio;

    ScrollRunnable(final Audio50863 audioActivity, final ScrollView scrollView) {
        this.audio = audioActivity;
        this.view = scrollView;
    }

    @Override
    public final void run() {
        this.view.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
