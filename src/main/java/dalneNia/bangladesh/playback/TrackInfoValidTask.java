/*
 * Shows dialog 2 for an item from its stream metadata. Dialog 3 is removed, setTrackInfo fills the
 * fields, and dialog 2 is recreated and shown. The analytics label is chosen by hasNewLastHtml for
 * the item's uri.
 */
package dalneNia.bangladesh.playback;

final class TrackInfoValidTask implements Runnable {
    final Audio50892 audio;
    final AudioItem item;
    final StreamMetadata info;

    TrackInfoValidTask(final Audio50892 audio, final AudioItem item, final StreamMetadata info) {
        this.audio = audio;
        this.item = item;
        this.info = info;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.setTrackInfo(item, info);
        audio.removeDialog(2);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        if (audio.hasNewLastHtml(item.getUri())) {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
        }
        else {
            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
    }
}
