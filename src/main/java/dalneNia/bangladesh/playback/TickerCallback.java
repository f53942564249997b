/*
 * Each run sets the episode screen's current time visible or invisible from blinkVisible, a flag
 * this callback shares with that screen.
 */
package dalneNia.bangladesh.playback;

import android.view.View;

/**
 * Toggle visibility of the blinking view.
 * 
 */
final class TickerCallback implements Runnable {
	TickerCallback(final Podcast10119_Episode parent) {
		this.parent = parent;
	}

	public final void run() {
		// Without the view, the flag is left as it is.
		if (parent.currentTimeText != null) {
			if (parent.blinkVisible) {
				parent.currentTimeText.setVisibility(View.VISIBLE);
			} else {
				parent.currentTimeText.setVisibility(View.INVISIBLE);
			}
			parent.blinkVisible = !parent.blinkVisible;
		}
	}

	private final Podcast10119_Episode parent;
}
