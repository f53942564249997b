/*
 * Seeks on user drags only. Progress set by code, such as by the periodic updater, arrives with
 * fromTouch false and is ignored. The seek needs isPlayingThisPlaylist, while the time text always
 * follows the thumb.
 */
package dalneNia.bangladesh.playback;

import android.widget.SeekBar;

final class SeekBarListener22 implements SeekBar.OnSeekBarChangeListener {
	final Audio50951 audio;

	SeekBarListener22(Audio50951 audio) {
		this.audio = audio;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {
		if (!fromTouch || (audio.audioService == null))
			return;

		if (audio.isPlayingThisPlaylist())
			audio.audioService.seekTo(progress);

		audio.setTimeCurrent(TimeFormatter.formatTime(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }
};
