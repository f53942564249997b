package dalneNia.bangladesh.playback;

final class TrackInfoRunnable22 implements Runnable {
	final AudioPlayerActivityAlt audio;
	final StreamMetadata callback;
	final AudioItem item;

	TrackInfoRunnable22(AudioPlayerActivityAlt audio, AudioItem item,
			StreamMetadata callback) {
		this.audio = audio;
		this.item = item;
		this.callback = callback;
	}

	@Override
	public void run() {
		// Dialog 3 is removed and the track info is prepared before dialog 2 is shown.
		audio.removeDialog(3);
		AudioPlayerActivityAlt.applyTrackInfo(audio, item, callback);
		AudioPlayerActivityAlt.prepareTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		
		// The analytics label records whether isNewHtml accepted the item's URL.
		if (AudioPlayerActivityAlt.isNewHtml(audio, item.getUrl())) {
			AnalyticsTracker.trackEvent("Audio",
					"Show Track Info", "Valid 7.html");
		} else {
			AnalyticsTracker.trackEvent("Audio",
					"Show Track Info", "Invalid 7.html");
		}
	}
}
