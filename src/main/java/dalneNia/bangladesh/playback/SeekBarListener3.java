package dalneNia.bangladesh.playback;

import android.widget.SeekBar;

/**
 * Handle user request to seek to a new position.
 * 
 */
final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {

	SeekBarListener3(final Audio50893 parent) {
		this.parent = parent;
	}

	public final void onProgressChanged(final SeekBar seekBar,
			final int progress, final boolean fromUser) {
		// Only user drags seek; progress set by code is ignored here.
		if (fromUser) {
			if (parent.audioService != null) {
				if (parent.canSeek()) {
					parent.audioService.seekTo(progress);
				}
				// The elapsed time updates even when the player cannot seek.
				parent.setElapsedTime(Audio50893.formatMilliseconds(progress));
			}
		}
	}

	public final void onStartTrackingTouch(final SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(final SeekBar seekBar) {
	}

	private final Audio50893 parent;
}
