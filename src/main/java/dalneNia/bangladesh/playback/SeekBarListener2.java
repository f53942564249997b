/*
 * Reacts to the user dragging the seek bar. It seeks the service only while the owner is playing
 * its playlist, and it updates the time text whenever a service is bound.
 */
package dalneNia.bangladesh.playback;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
   final Audio50868 owner;

    SeekBarListener2(Audio50868 audio) {
        owner=audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBarView, int progressValue, boolean fromTouch) {
        // fromTouch screens out the progress updater's setProgress calls, which would otherwise
        // seek playback to its own position every second.
        if (fromTouch) {
            if (owner.audioService != null) {
                if (owner.isPlayingPlaylist()) {
                    owner.audioService.seekTo(progressValue);
                }

                // The text follows the drag even when no seek is sent, for example while the owner
                // is not playing its playlist.
                owner.setCurrentTimeText(TimeFormatter.formatTime(progressValue));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBarView) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBarView) {
    }
}
