package dalneNia.bangladesh.playback;

import android.view.View;

/**
 * Toggle visibility of the blinking view.
 * 
 */
final class BlinkRunnable3 implements Runnable {
	BlinkRunnable3(final Audio50893 parent) {
		this.parent = parent;
	}

	public final void run() {
		if (parent.blinkView != null) {
			// The flag holds the next state, so each run shows or hides the view and then flips
			// it.
			if (parent.blinkVisible) {
				parent.blinkView.setVisibility(View.VISIBLE);
			} else {
				parent.blinkView.setVisibility(View.INVISIBLE);
			}
			parent.blinkVisible = !parent.blinkVisible;
		}
	}

	private final Audio50893 parent;
}
