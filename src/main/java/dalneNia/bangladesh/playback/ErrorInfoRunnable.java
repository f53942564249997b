/*
 * Fills the track info fields from the item alone as the error path. It drops the pending task and
 * current item, blanks artist, album, year and shoutcast, then shows dialog 2 and logs the error
 * event.
 */
package dalneNia.bangladesh.playback;

final class ErrorInfoRunnable implements Runnable {
	final Audio50894 audio;
	final AudioItem item;

	ErrorInfoRunnable(Audio50894 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(3);

		audio.pendingTask = null;

		audio.currentItem = null;

		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();

		// Scroll resets to 0 so the dialog opens at the top instead of the position saved from an
		// earlier showing.
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
