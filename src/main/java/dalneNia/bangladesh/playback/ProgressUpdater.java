/*
 * Copies the AudioService position into the seek bar and time label, then reposts
 * audio.progressUpdater one second later while playing, so updates stop by themselves when
 * playback ends. With no service it does nothing, and with no seek bar it calls refreshProgress
 * instead.
 */
package dalneNia.bangladesh.playback;

final class ProgressUpdater implements Runnable {

    final Podcast10119_Episode audio;

    ProgressUpdater(final Podcast10119_Episode audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void run() {
        int position;

        if (this.audio.audioService != null) {
            if (this.audio.seekBar != null) {
                position = this.audio.audioService.getPosition();
                // A position of -1 still goes to the bar, while the label shows "0:00".
                if (position != -1) {
                    this.audio.seekBar.setProgress(position);
                    this.audio.setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    this.audio.seekBar.setProgress(position);
                    this.audio.setCurrentTime("0:00");
                }
                if (this.audio.audioService.isPlaying()) {
                    this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000L);
                }
            } else {
                this.audio.refreshProgress();
            }
        }
    }
}
