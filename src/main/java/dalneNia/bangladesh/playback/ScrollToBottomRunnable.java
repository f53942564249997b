/*
 * Scrolls the track-info view back to the parent's saved vertical offset.
 */
package dalneNia.bangladesh.playback;

import android.widget.ScrollView;

/**
 * Scroll track info to the stored position.
 * 
 */
final class ScrollToBottomRunnable implements Runnable {
	ScrollToBottomRunnable(final Audio50892 parent, final ScrollView scrollView) {
		this.parent = parent;
		this.scrollView = scrollView;
	}

	public final void run() {
		// After a cancel resets trackInfoScrollY to 0, this scrolls to the top.
		scrollView.scrollTo(0, parent.trackInfoScrollY);
	}

	private final Audio50892 parent;
	private final ScrollView scrollView;

}
