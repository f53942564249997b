package dalneNia.bangladesh.playback;

/**
 * Shows the info of a stream for Audio50863. It swaps dialog 3 for dialog 2 with the stream
 * info, then logs the isNewMetadata result for the item's URL.
 */
final class TrackInfoRunnable implements Runnable {

    final Audio50863 audio;
    final AudioItem item;
    final StreamMetadata info;

    TrackInfoRunnable(final Audio50863 audioActivity, final AudioItem i,
            final StreamMetadata info) {
        this.audio = audioActivity;
        this.item = i;
        this.info = info;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.storeTrackInfo(this.item, this.info);
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        if (this.audio.isNewMetadata(this.item.getUri())) {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
        } else {
            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
    }
}
