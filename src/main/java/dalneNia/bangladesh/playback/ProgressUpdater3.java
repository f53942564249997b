/*
 * Keeps the Audio50894 seek bar and time text in step with the service position. While the service
 * is playing it reposts activity.progressRunnable every 1000 ms, and the updates stop once
 * playback stops.
 */
package dalneNia.bangladesh.playback;

final class ProgressUpdater3 implements Runnable {
    final Audio50894 activity;

    ProgressUpdater3(Audio50894 parent) {
        this.activity = parent;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                // A position of -1 shows "0:00", while the bar still receives -1.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000);
                }
                // Returns after a successful update, so the call below runs only when the seek bar
                // is null.
                return;
            }
            Playlist.isLoggingEnabled();
        }
    }
}
