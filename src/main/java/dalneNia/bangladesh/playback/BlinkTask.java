package dalneNia.bangladesh.playback;

import android.view.View;

/**
 * Each run flips blinkVisible and shows or hides the time from its old value, so repeated
 * runs make it blink.
 */
final class BlinkTask implements Runnable {
    final Audio50892 audio;

    BlinkTask(final Audio50892 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.currentTimeView != null) {
            if (audio.blinkVisible) {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            audio.blinkVisible = !audio.blinkVisible;
        }
    }
}
