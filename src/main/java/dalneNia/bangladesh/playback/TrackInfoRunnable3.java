/*
 * Shows track info for one item on the UI thread. It removes dialog 3, passes the item and
 * metadata to an activity helper, sets showingTrackInfo and shows dialog 2. It then logs an
 * analytics event labelled by access$4100 for the item's id.
 */
package dalneNia.bangladesh.playback;

final class TrackInfoRunnable3 implements Runnable {
    final Audio92883 activity;
    final AudioItem item;
    final StreamMetadata info;

    TrackInfoRunnable3(Audio92883 parent, AudioItem item, StreamMetadata info) {
        this.activity = parent;
        this.item = item;
        this.info = info;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio92883.access$3200(this.activity, this.item, this.info);
        Audio92883.access$4600(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // A true result for the item's id logs "Valid 7.html"; a false one logs "Invalid 7.html".
        if (Audio92883.access$4100(this.activity, this.item.getId()))
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
        else
            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
    }
}
