package dalneNia.bangladesh.playback;

/**
 * Update seek bar and elapsed time display.
 * 
 */
final class ProgressUpdateRunnable2 implements Runnable {
	ProgressUpdateRunnable2(final Audio50893 parent) {
		this.parent = parent;
	}

	public final void run() {
		if (parent.audioService != null) {
			if (parent.seekBar != null) {
				final int milliseconds = parent.audioService.getPosition();

				// A position of -1 means unknown, and the label then shows 0:00.
				if (milliseconds != -1) {
					// Current position is available.
					parent.seekBar.setProgress(milliseconds);
					parent.setElapsedTime(Audio50893
							.formatMilliseconds(milliseconds));
				} else {
					// Current position unknown.
					parent.seekBar.setProgress(milliseconds);
					parent.setElapsedTime("0:00");
				}

				// Reschedules itself every second only while playing; a pause ends the loop until
				// it is posted again.
				if (parent.audioService.isPlaying()) {
					// Player is running, post delayed update.
					parent.seekBar.postDelayed(parent.progressUpdater, 1000);
				}
			} else {
				Audio50893.logState();
			}
		}
	}

	private final Audio50893 parent;
}
