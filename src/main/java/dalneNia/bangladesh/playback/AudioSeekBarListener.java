/*
 * Handles progress changes that come from the user on a SeekBar of an Audio99197: it seeks the
 * audio service and updates the current time label.
 */
package dalneNia.bangladesh.playback;

import android.widget.SeekBar;

//Handles user progress change.
final class AudioSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        private final Audio99197 audio;

        AudioSeekBarListener(Audio99197 newAudio) {
            audio = newAudio;
        }

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser filters out programmatic setProgress calls, and a null service means the
            // change is ignored. When another playlist is playing, the label still updates but the
            // seek is skipped.
            if (fromUser && (audio.audioService != null)) {
                if (audio.isPlayingPlaylist()) {
                    audio.audioService.seekTo(progress);
                }

                audio.setCurrentTime(Audio99197.getTypeLabel(progress));
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) { }
    }
