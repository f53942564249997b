/*
 * Removes dialog 3, fills the track info from the item and stream metadata, resets scroll to the
 * top and shows dialog 2. The isDifferentFromLastHtml check on the item's URI runs after the
 * dialog is shown, so it only picks the analytics label.
 */
package dalneNia.bangladesh.playback;

final class TrackInfoRunnable2 implements Runnable {
	final Audio50894 audio;
	final StreamMetadata callback;
	final AudioItem item;

	TrackInfoRunnable2(Audio50894 audio, AudioItem item,
			StreamMetadata callback) {
		this.audio = audio;
		this.item = item;
		this.callback = callback;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.setTrackInfo(item, callback);
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		
		if (audio.isDifferentFromLastHtml(item.getUri())) {
			Analytics.trackEvent("Audio",
					"Show Track Info", "Valid 7.html");
		} else {
			Analytics.trackEvent("Audio",
					"Show Track Info", "Invalid 7.html");
		}
	}
}
