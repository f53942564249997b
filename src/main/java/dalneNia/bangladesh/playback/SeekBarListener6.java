/*
 * Turns seek bar drags into seek calls on the parent's audio service and updates the shown time.
 */
package dalneNia.bangladesh.playback;

import android.widget.SeekBar;

/**
 * Handle user request to seek to a new position.
 * 
 */
final class SeekBarListener6 implements SeekBar.OnSeekBarChangeListener {

	SeekBarListener6(final Podcast10119_Episode parent) {
		this.parent = parent;
	}

	public final void onProgressChanged(final SeekBar seekBar,
			final int progress, final boolean fromUser) {
		// Changes made by code rather than the user are ignored, so progress updates do not loop
		// back into seeks.
		if (fromUser) {
			if (parent.audioService != null) {
				// Without an active track no seek is sent, but the time label still follows the
				// drag.
				if (parent.isTrackActive()) {
					parent.audioService.seekTo(progress);
				}
				parent.setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

	public final void onStartTrackingTouch(final SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(final SeekBar seekBar) {
	}

	private final Podcast10119_Episode parent;
}
