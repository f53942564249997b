/*
 * Shows the track-info dialog without metadata after a load error, leaving artist, album and genre
 * blank.
 */
package dalneNia.bangladesh.playback;

/**
 * Show track info without metadata after a load error.
 * 
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
	ShowTrackInfoErrorRunnable(final Audio50893 parent,
			final AudioItem selectedItem) {
		this.parent = parent;
		this.item = selectedItem;
	}

	/**
	 * The task is finished and the loader reset before the dialog opens, so a new lookup can start
	 * once it is closed.
	 */
	public final void run() {
		parent.removeDialog(3);
		parent.finishTrackInfoTask();
		parent.resetTrackInfoLoader();
		parent.infoName = item.getName();
		parent.infoArtist = "";
		parent.infoAlbum = "";
		parent.infoGenre = "";
		parent.infoExtra = "";
		parent.infoDetails = item.getDetails();
		parent.updateDialogFields();
		parent.showingTrackInfo = true;
		
		parent.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}

	private final Audio50893 parent;
	private final AudioItem item;

}
