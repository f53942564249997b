/*
 * Forwards loaded metadata to the parent for the selected item and records the URL of certain
 * playback errors.
 */
package dalneNia.bangladesh.playback;

/**
 * Receive metadata or a load error for the selected item.
 * 
 */
final class PlaybackErrorListener implements LoadListener {
	PlaybackErrorListener(final Audio50893 parent,
			final AudioItem selectedItem) {
		this.parent = parent;
		this.item = selectedItem;
	}

	public final void onMetadataLoaded(final StreamMetadata metaData) {
		parent.loadTrackInfo(item, metaData);
	}

	public final void onPlaybackError(final String url, final int extra) {
		final String message = "onError: " + extra + " for: " + url;
		// Only codes -3 and -1 store the URL in failedUrl; any other code is ignored.
		switch (extra) {
		case -3:
		case -1:
			parent.failedUrl = url;
			break;
		default:
			break;
		}
	}

	private final Audio50893 parent;
	private final AudioItem item;
}
