/*
 * Scrolls the track-info view to the vertical offset stored in the parent's trackInfoScrollY.
 */
package dalneNia.bangladesh.playback;

import android.widget.ScrollView;

final class ScrollToBottomRunnableAlt implements Runnable {
	ScrollToBottomRunnableAlt(final Audio50893 parent,
			final ScrollView scrollView) {
		this.parent = parent;
		this.scrollView = scrollView;
	}

	public final void run() {
		scrollView.scrollTo(0, parent.trackInfoScrollY);
	}

	private final Audio50893 parent;
	private final ScrollView scrollView;

}
