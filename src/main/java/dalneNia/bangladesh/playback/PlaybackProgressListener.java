/*
 * Seeks the Audio50856 activity's player as the user drags the seek bar. Only user changes act, so
 * setting the bar from code never seeks back, and touch start and stop do nothing.
 */
package dalneNia.bangladesh.playback;

import android.widget.SeekBar;

/**
 * Event handler class which responds to changes in SeekBar position by seeking
 * a media track.
 * 
 */
final class PlaybackProgressListener implements SeekBar.OnSeekBarChangeListener {

    final Audio50856 audio;

    PlaybackProgressListener(final Audio50856 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress,
            final boolean fromUser) {
        // With audioService null nothing happens. Otherwise the time label follows the bar, while
        // seekTo is sent only when a playlist is playing.
        if (fromUser && this.audio.audioService != null) {
            if (this.audio.isPlayingPlaylist()) {
                this.audio.audioService.seekTo(progress);
            }
            this.audio.setCurrentTime(TimeFormatter.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
