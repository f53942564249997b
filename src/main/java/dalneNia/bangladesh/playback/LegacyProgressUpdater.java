/*
 * Keeps the seek bar and current-time text in step with the service's position. While playback
 * continues it reposts activity.seekUpdater every 1000 ms, so the updates stop on their own once
 * playing ends.
 */
package dalneNia.bangladesh.playback;

final class LegacyProgressUpdater implements Runnable {
    final Audio92949 activity;

    LegacyProgressUpdater(Audio92949 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null)
            if (this.activity.seekBar != null) {
                int pos = this.activity.audioService.getPosition();
                // A position of -1 shows "0:00", while the bar itself is still set to -1.
                if (pos != -1) {
                    this.activity.seekBar.setProgress(pos);
                    this.activity.setTimeCurrent(TimeFormatter.formatTime(pos));
                } else {
                    this.activity.seekBar.setProgress(pos);
                    this.activity.setTimeCurrent("0:00");
                }
                if (!this.activity.audioService.isPlaying())
                    return;
                // The loop continues only if seekUpdater refers to this runnable.
                this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000L);
            } else {
                Playlist.isLoggingEnabled();
            }
    }
}
