/*
 * Each run flips the current-time view between visible and invisible: it applies the state held in
 * blinkVisible, then inverts the flag, so successive runs alternate. With no view the flag is left
 * unchanged.
 */
package dalneNia.bangladesh.playback;

import android.view.View;

/**
 * 
 * Toggles the visibility of the blinking indicator view.
 * 
 */
final class BlinkRunnable implements Runnable {

    final Audio50894 audio;

    BlinkRunnable(final Audio50894 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void run() {
        if (this.audio.currentTimeView != null) {
            if (this.audio.blinkVisible) {
                this.audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.audio.blinkVisible = !this.audio.blinkVisible;
        }
    }
}
