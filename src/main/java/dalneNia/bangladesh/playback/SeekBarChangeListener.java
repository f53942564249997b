/*
 * Turns user drags on the seek bar into seeks on the Audio50892 audio service, and keeps the time
 * text in step.
 */
package dalneNia.bangladesh.playback;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Audio50892 audio;

    SeekBarChangeListener(final Audio50892 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress,
            final boolean fromUser) {
        // Progress set by code, such as by ProgressUpdateTask, is ignored, so it never triggers a
        // seek.
        if (!fromUser) {
            return;
        }
        if (audio.audioService == null) {
            return;
        }
        // Only a playing playlist is sought; otherwise the text still shows the dragged time.
        if (audio.isPlayingPlaylist()) {
            audio.audioService.seekTo(progress);
        }
        audio.setCurrentTimeText(TimeFormatter.formatTime(progress));
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
