/*
 * Seeks the service when the user drags the seek bar. Only touch changes with a service present
 * act. The seek itself happens only when isPlayingPlaylist holds, yet the time text updates either
 * way.
 */
package dalneNia.bangladesh.playback;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio50863 audio;

	SeekBarListener(Audio50863 audio) {
		this.audio = audio;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {
		if (!fromTouch || (audio.audioService == null))
			return;

		if (audio.isPlayingPlaylist())
			audio.audioService.seekTo(progress);

		audio.setCurrentTime(TimeFormatter.formatTime(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }
};
