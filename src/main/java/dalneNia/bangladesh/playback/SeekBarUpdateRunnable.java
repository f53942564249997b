/*
 * Copies the audio service's position into Podcast10119's seek bar and current-time label. While
 * the service is playing it posts audio.updateRunnable again one second later, and the chain ends
 * once playback stops. It returns at once if there is no service or no seek bar.
 */
package dalneNia.bangladesh.playback;

final class SeekBarUpdateRunnable implements Runnable {
    final Podcast10119 audio;

    SeekBarUpdateRunnable(Podcast10119 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.audioService == null) {
            return;
        }
        if (audio.seekBar == null) {
            return;
        } else {
            int position = audio.audioService.getPosition();
            // A position of -1 is still written to the seek bar, but the label shows 0:00 instead
            // of a formatted time.
            if (position != -1) {
                audio.seekBar.setProgress(position);
                String pos;
                pos = TimeFormatter.formatTime(position);
                if (audio.timeCurrentView != null) audio.timeCurrentView.setText(pos);
            } else {
                audio.seekBar.setProgress(position);
                String str;
                str = "0:00";
                if (audio.timeCurrentView != null) audio.timeCurrentView.setText(str);
            }
            if (audio.audioService.isPlaying()) {
                // Reposted only while playing; once paused or stopped, nothing reschedules the
                // update here.
                audio.seekBar.postDelayed(audio.updateRunnable, 1000L);
            }
        }
    }
}
