/*
 * Shows the track info for one item on the UI thread. It removes dialog 3, stores the item and its
 * metadata through setTrackInfo, updates the seek bar, sets showingTrackInfo and shows dialog 2.
 * It then logs an analytics event whose label depends on isNewBadHtml for the item's URI.
 */
package dalneNia.bangladesh.playback;

final class LegacyTrackInfoRunnable implements Runnable {
    final Audio92949 activity;
    final AudioItem item;
    final StreamMetadata info;

    LegacyTrackInfoRunnable(Audio92949 parent, AudioItem item, StreamMetadata info) {
        this.activity = parent;
        this.item = item;
        this.info = info;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.setTrackInfo(this.item, this.info);
        this.activity.updateSeekBar();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // A true result logs "Valid 7.html"; a false one logs "Invalid 7.html".
        if (this.activity.isNewBadHtml(this.item.getUri()))
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
        else
            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
    }
}
