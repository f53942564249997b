/*
 * Flips the current-time view between visible and invisible on each run, so repeated posting makes
 * it blink; a null view leaves the flag unchanged.
 */
package dalneNia.bangladesh.playback;

import android.view.View;

final class BlinkRunnable22 implements Runnable {
	final Audio50951 audio;

	BlinkRunnable22(Audio50951 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		if (audio.timeCurrentView != null) {
			if (audio.blinkVisible) {
				audio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				audio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			audio.blinkVisible = !audio.blinkVisible;
		}
	}
}
