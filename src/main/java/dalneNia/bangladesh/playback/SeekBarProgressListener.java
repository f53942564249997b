/*
 * Turns user drags on Audio50952's seek bar into seeks and updates of the current-time label;
 * touch start and stop are ignored.
 */
package dalneNia.bangladesh.playback;

import android.widget.SeekBar;

final class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
    final Audio50952 audio;

    SeekBarProgressListener(Audio50952 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code arrives with fromUser false and is skipped, so only drags seek;
        // with no service nothing happens.
        if (fromUser && audio.audioService != null) {
            // Seeks only when the service plays this screen's playlist, but the time label follows
            // the drag either way.
            if (audio.isPlayingThisPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            audio.setTimeCurrent(Audio50952.access$3000(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
