package dalneNia.bangladesh.playback;

final class ErrorInfoRunnable implements Runnable {
	final AudioPlayerActivity audio;
	final AudioItem item;

	ErrorInfoRunnable(AudioPlayerActivity audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(3);

		AudioPlayerActivity.clearPendingTask(audio);

		AudioPlayerActivity.resetTrackInfoState(audio);

		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoPath = item.getPath();

		AudioPlayerActivity.prepareTrackInfo(audio);
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
		
		AnalyticsTracker.trackEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
