/*
 * Receives a track's metadata and fills the track info fields of Audio50894, then shows dialog 2
 * after removing dialog 3 and dropping the pending task. Title and description always come from
 * the item. Artist, album and year come from the metadata, or become empty strings when it is
 * null, and shoutcast is always blanked.
 */
package dalneNia.bangladesh.playback;

final class MetadataCallback4 implements MetadataCallback5 {
	final Audio50894 audio;
	final AudioItem item;

	MetadataCallback4(Audio50894 audio, AudioItem item) {
	  this.audio = audio;
	  this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata trackMetadata) {
		audio.removeDialog(3);

		audio.pendingTask = null;

		audio.trackInfoTitle = item.getTitle();
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.getArtist();
			audio.trackInfoAlbum = trackMetadata.getAlbum();
			audio.trackInfoYear = trackMetadata.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();

		// Resetting to 0 makes ScrollRunnable3 open the dialog at the top.
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;

		audio.currentItem = null;
		
		audio.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}
}
