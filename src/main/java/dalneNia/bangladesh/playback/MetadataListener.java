package dalneNia.bangladesh.playback;

final class MetadataListener implements MetadataCallback {

    final Audio50827 audio;

    final AudioItem item;

    MetadataListener(final Audio50827 audioActivity, final AudioItem i) {
        this.audio = audioActivity;
        this.item = i;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.audio.removeDialog(3);
        Audio50827.clearInfoTask(this.audio);
        this.audio.trackInfoTitle = this.item.getTitle();
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.getArtist();
            this.audio.trackInfoAlbum = metadata.getAlbum();
            this.audio.trackInfoYear = metadata.getYear();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        Audio50827.prepareTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        Audio50827.clearTrackInfo(this.audio);
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
