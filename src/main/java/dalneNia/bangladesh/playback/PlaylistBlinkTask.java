package dalneNia.bangladesh.playback;

import android.view.View;

//Blinks the current time view.
final class PlaylistBlinkTask implements Runnable {
        private final Audio99197 audio;

        PlaylistBlinkTask(Audio99197 newAudio) {
            audio = newAudio;
        }

        @Override
        public final void run() {
            if (audio.currentTimeView != null) {
                // blinkVisible flips on each run, so repeated runs alternate the view between
                // visible and invisible. Nothing changes while the view is null.
                if (audio.blinkVisible) {
                    audio.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    audio.currentTimeView.setVisibility(View.INVISIBLE);
                }

                audio.blinkVisible = !audio.blinkVisible;
            }
        }
    }
