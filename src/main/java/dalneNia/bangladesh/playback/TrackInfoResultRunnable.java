/*
 * Shows stream metadata for an item in Podcast10119's track-info dialog. It removes dialog 3,
 * applies the metadata with updateTrackInfo, resets the scroll offset and shows dialog 2. It then
 * logs one of two labels, chosen by isHtmlChanged on the item's URI.
 */
package dalneNia.bangladesh.playback;

final class TrackInfoResultRunnable implements Runnable {
    final Podcast10119 audio;
    final AudioItem item;
    final StreamMetadata metadata;

    TrackInfoResultRunnable(Podcast10119 audio, AudioItem item, StreamMetadata metadata) {
        this.audio = audio;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.updateTrackInfo(item, metadata);
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        if (audio.isHtmlChanged(item.getUri())) {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
        } else {
            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
    }
}
