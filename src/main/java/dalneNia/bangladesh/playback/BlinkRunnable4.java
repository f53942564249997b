package dalneNia.bangladesh.playback;

import android.view.View;

final class BlinkRunnable4 implements Runnable {
	final AudioPlayerActivity audio;

	BlinkRunnable4(AudioPlayerActivity audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		// Shows or hides the time label according to blinkVisible, then flips the flag. Repeated
		// runs make the label blink.
		if (audio.timeCurrentView != null) {
			if (audio.blinkVisible) {
				audio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				audio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			audio.blinkVisible = audio.blinkVisible ? false : true;
		}
	}
}
