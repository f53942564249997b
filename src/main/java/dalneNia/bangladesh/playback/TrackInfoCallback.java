/*
 * Callback for an Audio50863 screen that fills its track-info fields from the item and the tags
 * read for it, then swaps dialog 3 for dialog 2 and logs the event.
 */
package dalneNia.bangladesh.playback;

final class TrackInfoCallback implements MetadataCallback {

    final Audio50863 audio;

    final AudioItem item;

    TrackInfoCallback(final Audio50863 audioActivity, final AudioItem i) {
        this.audio = audioActivity;
        this.item = i;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.audio.removeDialog(3);
        // Dropping the finished task before showing the result lets a later request start a fresh
        // lookup.
        this.audio.metadataTask = null;
        this.audio.trackTitle = this.item.getTitle();
        // A null result writes empty strings, so no artist, album or year from an earlier track
        // remains.
        if (metadata != null) {
            this.audio.trackArtist = metadata.getArtist();
            this.audio.trackAlbum = metadata.getAlbum();
            this.audio.trackYear = metadata.getYear();
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.getDescription();
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
