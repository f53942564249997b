/*
 * Each run shows or hides the screen's current time by blinkVisible, then flips that flag.
 */
package dalneNia.bangladesh.playback;

import android.view.View;

final class ProgressCallback implements Runnable {
	final Audio50863 audio;

	ProgressCallback(Audio50863 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		if (audio.currentTimeView != null) {
			if (audio.blinkVisible) {
				audio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the layout from shifting.
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			audio.blinkVisible = !audio.blinkVisible;
		}
	}
}
