package dalneNia.bangladesh.playback;

final class MetadataCallback4 implements MetadataCallback5 {
	final AudioPlayerActivity audio;
	final AudioItem item;

	MetadataCallback4(AudioPlayerActivity audio, AudioItem item) {
	  this.audio = audio;
	  this.item = item;
	}

	@Override
	public void onMetadataLoaded(TrackMetadata trackMetadata) {
		audio.removeDialog(3);

		AudioPlayerActivity.clearPendingTask(audio);

		audio.trackInfoTitle = item.getTitle();
		// Null metadata leaves artist, album and year as empty strings, not null. The Shoutcast
		// field is always blank on this path.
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
		audio.trackInfoPath = item.getPath();

		AudioPlayerActivity.prepareTrackInfo(audio);
		
		audio.showingTrackInfo = true;

		AudioPlayerActivity.resetTrackInfoState(audio);
		
		audio.showDialog(2);

		AnalyticsTracker.trackEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}
}
