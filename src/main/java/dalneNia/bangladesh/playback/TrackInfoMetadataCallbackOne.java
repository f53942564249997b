/*
 * Handles a metadata result for Audio50951. It removes dialog 3 and clears the loading task and
 * pending item. It then fills the track-info fields from the item and the metadata, rebuilds and
 * shows dialog 2, and logs the event.
 */
package dalneNia.bangladesh.playback;

final class TrackInfoMetadataCallbackOne implements MetadataCallback5 {
    final Audio50951 audio;
    final AudioItem item;

    TrackInfoMetadataCallbackOne(Audio50951 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with artist, album and year empty, so only the
        // title and description show.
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
        // Dropping dialog 2 first makes showDialog build it again with the new fields rather than
        // reuse an earlier instance.
        audio.removeDialog(2);
        audio.showingTrackInfo = true;
        // The offset is reset, so the new dialog starts scrolled to its top.
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
        String str = "Audio";
        Analytics.trackEvent(str, "Show Track Info", "MediaMetadata");
    }
}
