/*
 * Turns the user's seek bar drags into seeks on the Audio92883 service and updates the
 * current-time label through access$3000.
 */
package dalneNia.bangladesh.playback;

import android.widget.SeekBar;

final class SeekBarListener5 implements SeekBar.OnSeekBarChangeListener {
    final Audio92883 activity;

    SeekBarListener5(Audio92883 parent) {
        this.activity = parent;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set in code arrives with fromUser false, so it is ignored; a drag seeks only
        // while this playlist is playing.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingThisPlaylist()) activity.audioService.seekTo(progress);
            activity.setTimeCurrent(Audio92883.access$3000(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
