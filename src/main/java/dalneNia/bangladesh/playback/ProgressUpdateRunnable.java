/*
 * Copies the service's playback position into the seek bar and the time text. While playing, it
 * reposts owner.positionUpdater on the seek bar 1000 ms later, so updates repeat once a second
 * until playback stops.
 */
package dalneNia.bangladesh.playback;

import android.util.Log;

final class ProgressUpdateRunnable implements Runnable {
   final Audio50868 owner;

    ProgressUpdateRunnable(Audio50868 audio) {
        owner=audio;
    }

    @Override
    public final void run() {
        // With no service bound, nothing is updated or rescheduled.
        if (owner.audioService != null) {
            if (owner.seekBar != null) {
                // Update seekbar progress and current time text
                int trackProgress = owner.audioService.getPosition();

                // A position of -1 means no position. The bar still gets -1, which ProgressBar
                // clamps to its minimum, and the text reads 0:00.
                if (trackProgress != -1) {
                    owner.seekBar.setProgress(trackProgress);
                    owner.setCurrentTimeText(TimeFormatter.formatTime(trackProgress));
                }
                else {
                    owner.seekBar.setProgress(trackProgress);
                    owner.setCurrentTimeText("0:00");
                }

                // While playing, schedule the next progress update in one second
                if (owner.audioService.isPlaying()) {
                    // Once playback is paused or stopped, no repost happens, so updates resume
                    // only when positionUpdater is posted again from elsewhere.
                    owner.seekBar.postDelayed(owner.positionUpdater, 1000);
                }
            }
            else {
                Log.d("Audio50868", "no seek bar to update");
            }
        }
    }
}
