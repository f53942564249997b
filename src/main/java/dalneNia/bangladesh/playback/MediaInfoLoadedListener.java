/*
 * Receives loaded metadata for one item. It closes dialog 3, fills the activity's trackInfo fields
 * from the item and the metadata, sets showingTrackInfo, shows dialog 2 and logs a "MediaMetadata"
 * event.
 */
package dalneNia.bangladesh.playback;

final class MediaInfoLoadedListener implements MetadataCallback5 {
    final Audio92883 activity;
    final AudioItem item;

    MediaInfoLoadedListener(Audio92883 parent, AudioItem item) {
        this.activity = parent;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata info) {
        this.activity.removeDialog(3);
        Audio92883.access$5000(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        // Null metadata sets artist, album and year to empty strings, so values left from an
        // earlier track are not shown.
        if (info != null) {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // On this path the shoutcast field is always blank.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDetail = this.item.getDetail();
        Audio92883.access$4600(this.activity);
        this.activity.showingTrackInfo = true;
        Audio92883.access$5300(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
