/*
 * Scrolls the given view vertically to the screen's saved trackInfoScrollY, with the horizontal
 * offset fixed at 0.
 */
package dalneNia.bangladesh.playback;

import android.widget.ScrollView;

final class ScrollRunnable3 implements Runnable {
	final Audio50894 audio;
	final ScrollView view;

	ScrollRunnable3(Audio50894 audio, ScrollView view) {
		this.audio = audio;
		this.view = view;
	}

	@Override
	public void run() {
		view.scrollTo(0, audio.trackInfoScrollY);
	}
}
