package dalneNia.bangladesh.playback;

/**
 * Failure path: still shows dialog 2, with only the title and description taken from the item and the
 * other fields blank.
 */
final class InfoErrorRunnable implements Runnable {
    final Audio50863 activity;
    final AudioItem item;

    InfoErrorRunnable(Audio50863 parent, AudioItem item) {
        this.activity = parent;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackTitle = this.item.getTitle();
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog, matching the success paths.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
