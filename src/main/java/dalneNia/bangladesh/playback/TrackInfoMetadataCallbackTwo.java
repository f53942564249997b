package dalneNia.bangladesh.playback;

/**
 * Fills the track info fields from media metadata, then closes dialog 3 and shows dialog 2.
 */
final class TrackInfoMetadataCallbackTwo implements MetadataCallback5 {
    final Audio50952 audio;
    final AudioItem item;

    TrackInfoMetadataCallbackTwo(Audio50952 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        Audio50952.access$5000(audio);
        audio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with empty artist, album and year, so no earlier
        // track's values remain.
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.getArtist();
            audio.trackInfoAlbum = trackMetadata.getAlbum();
            audio.trackInfoYear = trackMetadata.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on both paths, so no earlier stream's text carries over.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDetail = item.getDetail();
        Audio50952.access$4600(audio);
        audio.showingTrackInfo = true;
        Audio50952.access$5300(audio);
        audio.showDialog(2);
        String str = "Audio";
        AnalyticsTracker.trackEvent(str, "Show Track Info", "MediaMetadata");
    }
}
