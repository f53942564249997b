package dalneNia.bangladesh.playback;

import android.view.View;

/**
 * 
 * Toggles the visibility of the blinking indicator view.
 * 
 */
final class BlinkRunnable implements Runnable {

    final Audio50827 audio;

    BlinkRunnable(final Audio50827 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void run() {
        if (this.audio.blinkView != null) {
            if (this.audio.blinkVisible) {
                this.audio.blinkView.setVisibility(View.VISIBLE);
            } else {
                this.audio.blinkView.setVisibility(View.INVISIBLE);
            }
            this.audio.blinkVisible = !this.audio.blinkVisible;
        }
    }
}
