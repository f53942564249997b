package dalneNia.bangladesh.playback;

/**
 * Failure path: still shows dialog 2, with only the title and detail taken from the item and the
 * other fields blank.
 */
final class AssetInfoErrorRunnable2 implements Runnable {
    final Audio92883 activity;
    final AudioItem item;

    AssetInfoErrorRunnable2(Audio92883 parent, AudioItem item) {
        this.activity = parent;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio92883.access$5000(this.activity);
        Audio92883.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDetail = this.item.getDetail();
        Audio92883.access$4600(this.activity);
        // Set before showDialog, matching the success paths.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
