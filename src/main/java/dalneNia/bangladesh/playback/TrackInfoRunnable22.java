/*
 * Removes dialog 3 and applies the item and metadata. It then removes dialog 2 before showing it,
 * so the dialog is built afresh with the new fields rather than reused. isNewHtml on the item's
 * URI only picks which analytics label is sent.
 */
package dalneNia.bangladesh.playback;

final class TrackInfoRunnable22 implements Runnable {
	final Audio50951 audio;
	final StreamMetadata callback;
	final AudioItem item;

	TrackInfoRunnable22(Audio50951 audio, AudioItem item,
			StreamMetadata callback) {
		this.audio = audio;
		this.item = item;
		this.callback = callback;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.applyTrackInfo(item, callback);
		audio.removeDialog(2);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		
		if (audio.isNewHtml(item.getUri())) {
			Analytics.trackEvent("Audio",
					"Show Track Info", "Valid 7.html");
		} else {
			Analytics.trackEvent("Audio",
					"Show Track Info", "Invalid 7.html");
		}
	}
}
