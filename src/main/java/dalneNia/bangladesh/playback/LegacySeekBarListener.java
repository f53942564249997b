/*
 * Turns the user's seek bar drags into seeks on the audio service and updates the current-time
 * label to match.
 */
package dalneNia.bangladesh.playback;

import android.widget.SeekBar;

final class LegacySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio92949 activity;

    LegacySeekBarListener(Audio92949 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress calls made in code, such as those of the progress updater, arrive with
        // fromUser false and are ignored here.
        if (!fromUser || !(activity.audioService != null))
            return;
        // Seeks only while this playlist is the one playing; otherwise only the time label moves.
        if (activity.isPlayingThisPlaylist()) {
            activity.audioService.seekTo(progress);
        }
        activity.setTimeCurrent(TimeFormatter.formatTime(progress));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
