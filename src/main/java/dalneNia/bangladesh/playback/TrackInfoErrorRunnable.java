package dalneNia.bangladesh.playback;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio50827 audio;
    final AudioItem item;

    TrackInfoErrorRunnable(final Audio50827 audioActivity, final AudioItem i) {
        this.audio = audioActivity;
        this.item = i;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio50827.clearInfoTask(this.audio);
        Audio50827.clearTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        Audio50827.prepareTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
