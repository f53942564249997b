package dalneNia.bangladesh.playback;

/**
 * Shows dialog 2 for an item with stream metadata, replacing dialog 3, and logs which result the
 * check on the item's URL gave.
 */
final class ShowTrackInfoValidityTask implements Runnable {
    final Audio50952 audio;
    final AudioItem item;
    final StreamMetadata metadata;

    ShowTrackInfoValidityTask(Audio50952 audio, AudioItem item, StreamMetadata metadata) {
        this.audio = audio;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio50952.access$3200(audio, item, metadata);
        Audio50952.access$4600(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        if (Audio50952.access$4100(audio, item.getUrl())) {
            AnalyticsTracker.trackEvent("Audio", "Show Track Info", "Valid 7.html");
        } else {
            AnalyticsTracker.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
    }
}
