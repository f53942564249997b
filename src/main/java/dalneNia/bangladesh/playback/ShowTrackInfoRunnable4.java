/*
 * Shows the track-info dialog on the main thread from the given item and stream metadata, then
 * logs an analytics event.
 */
package dalneNia.bangladesh.playback;

/**
 * Display track info for the selected item on the main thread.
 */
final class ShowTrackInfoRunnable4 implements Runnable {
	ShowTrackInfoRunnable4(final Audio50893 parent,
			final AudioItem selectedItem, final StreamMetadata errorInfo) {
		this.parent = parent;
		this.selectedItem = selectedItem;
		this.errorInfo = errorInfo;
	}

	public final void run() {
		parent.removeDialog(3);
		// setTrackInfo must run before updateDialogFields, which copies the stored values into the
		// dialog.
		parent.setTrackInfo(selectedItem, errorInfo);
		parent.updateDialogFields();
		parent.showingTrackInfo = true;
		parent.showDialog(2);
		
		// The analytics label depends on whether the parent holds valid info for this item's path.
		if (parent.hasValidInfo(selectedItem.getPath())) {
			Analytics.trackEvent("Audio", "Show Track Info",
					"Valid 7.html");
		}
		else {
			Analytics.trackEvent("Audio", "Show Track Info",
					"Invalid 7.html");
		}
	}

	private final Audio50893 parent;
	private final AudioItem selectedItem;
	private final StreamMetadata errorInfo;

}
