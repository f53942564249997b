package dalneNia.bangladesh.playback;

import android.view.View;

/**
 * Each run applies blinkVisible to the current time, as VISIBLE or INVISIBLE (which keeps
 * layout space), then flips it for the next run.
 */
final class ProgressTickListener implements Runnable {
    final Podcast10119 audio;

    ProgressTickListener(Podcast10119 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Without a view the flag is not flipped either.
        if (audio.timeCurrentView != null) {
            if (audio.blinkVisible) {
                audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            audio.blinkVisible = !audio.blinkVisible;
        }
    }
}
