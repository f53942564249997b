/*
 * Keeps Audio50951's seek bar and time text in step with the service, reposting seekUpdater after
 * 1000 ms while playing. A position of -1 shows 0:00. Without a seek bar it only logs and does not
 * repost.
 */
package dalneNia.bangladesh.playback;

import android.util.Log;

final class ProgressRunnable22 implements Runnable {
	final Audio50951 audio;

	ProgressRunnable22(Audio50951 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		if (audio.audioService == null) return;

		if (audio.seekBar != null) {
			int seekPos = audio.audioService.getPosition();
			if (seekPos != -1) {
				audio.seekBar.setProgress(seekPos);
				audio.setTimeCurrent(TimeFormatter.formatTime(seekPos));
			} else {
				audio.seekBar.setProgress(seekPos);
				audio.setTimeCurrent("0:00");
			}
			if (audio.audioService.isPlaying()) {
				audio.seekBar.postDelayed(audio.seekUpdater, 1000);
			}
		} else {
			Log.d("Audio50951", "no seek bar to update");
		}
	}
};
