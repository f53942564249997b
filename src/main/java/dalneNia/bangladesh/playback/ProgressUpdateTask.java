/*
 * Copies the audio service position into the seek bar and the time text. While the service is
 * playing, it reposts audio.seekTicker on the seek bar after 1000 ms; once playback stops, nothing
 * is reposted.
 */
package dalneNia.bangladesh.playback;

import android.util.Log;

final class ProgressUpdateTask implements Runnable {
    final Audio50892 audio;

    ProgressUpdateTask(final Audio50892 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.audioService == null) {
            return;
        }
        if (audio.seekBar == null) {
            Log.d("Audio50892", "no seek bar to update");
            return;
        }
        final int currentTime = audio.audioService.getPosition();
        // A position of -1 is still passed to the seek bar, but the text shows 0:00 rather than a
        // formatted -1.
        if (currentTime != -1) {
            audio.seekBar.setProgress(currentTime);
            audio.setCurrentTimeText(TimeFormatter.formatTime(currentTime));
        }
        else {
            audio.seekBar.setProgress(currentTime);
            audio.setCurrentTimeText("0:00");
        }
        if (audio.audioService.isPlaying()) {
            audio.seekBar.postDelayed(audio.seekTicker, 1000);
        }
    }
}
