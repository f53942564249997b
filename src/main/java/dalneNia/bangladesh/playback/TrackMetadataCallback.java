/*
 * Shows dialog 2 for one item once its metadata arrives. It removes dialog 3, clears the pending
 * asyncTask and item, fills the Audio50869 trackInfo fields and records a MediaMetadata analytics
 * event.
 */
package dalneNia.bangladesh.playback;

final class TrackMetadataCallback implements MetadataCallback5 {
    final Audio50869 audio;
    final AudioItem item;

    TrackMetadataCallback(final Audio50869 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata info) {
        audio.removeDialog(3);
        audio.asyncTask = null; audio.pendingItem = null;

        audio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            audio.trackInfoArtist = info.getArtist();
            audio.trackInfoAlbum = info.getAlbum();
            audio.trackInfoYear = info.getYear();
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // Dialog 2 is removed before showDialog so that it is rebuilt from the new fields instead
        // of being reused.
        audio.removeDialog(2);
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
