/*
 * Receives the loaded metadata, closes the progress dialog (3), fills the parent's info fields and
 * shows the track-info dialog (2).
 */
package dalneNia.bangladesh.playback;

/**
 * Display track info once metadata is ready.
 * 
 */
final class MetadataCallbackImpl implements
		MetadataCallback5 {
	MetadataCallbackImpl(
			final Audio50893 parent, final AudioItem selectedItem) {
		this.parent = parent;
		this.item = selectedItem;
	}

	public final void onMetadata(final TrackMetadata metaData) {
		parent.removeDialog(3);
		parent.finishTrackInfoTask();

		parent.infoName = item.getName();
		// Null metadata still shows the dialog, with artist, album and genre left blank.
		if (metaData != null) {
			parent.infoArtist = metaData.getArtist();
			parent.infoAlbum = metaData.getAlbum();
			parent.infoGenre = metaData.getGenre();
		} else {
			parent.infoArtist = "";
			parent.infoAlbum = "";
			parent.infoGenre = "";
		}
		parent.infoExtra = "";
		parent.infoDetails = item.getDetails();

		// The fields are filled and the flag set before showDialog(2), so the dialog opens with
		// current values.
		parent.updateDialogFields();
		parent.showingTrackInfo = true;
		
		parent.resetTrackInfoLoader();
		
		parent.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}

	private final Audio50893 parent;
	private final AudioItem item;

}
