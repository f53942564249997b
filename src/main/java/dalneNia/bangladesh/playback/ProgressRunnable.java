/*
 * Sets the seek bar and current-time text from the service position, and reposts
 * audio.progressRunnable after 1000 ms while the service is playing. The loop ends once playback
 * stops. A position of -1 is shown as 0:00.
 */
package dalneNia.bangladesh.playback;

final class ProgressRunnable implements Runnable {
	final Audio50863 audio;

	ProgressRunnable(Audio50863 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		if (audio.audioService == null) return;

		if (audio.seekBar != null) {
			int seekPos = audio.audioService.getPosition();
			if (seekPos != -1) {
				audio.seekBar.setProgress(seekPos);
				audio.setCurrentTime(TimeFormatter.formatTime(seekPos));
			} else {
				audio.seekBar.setProgress(seekPos);
				audio.setCurrentTime("0:00");
			}
			if (audio.audioService.isPlaying()) {
				audio.seekBar.postDelayed(audio.progressRunnable, 1000);
			}
		} else {
			Playlist.isLoggingEnabled();
		}
	}
};
