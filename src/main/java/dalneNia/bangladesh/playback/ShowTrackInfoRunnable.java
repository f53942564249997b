/*
 * Shows stream track info for an Audio50827 activity. It removes dialog 3, applies the stream info
 * and prepares the track-info fields, sets showingTrackInfo before showing dialog 2, and logs an
 * analytics event whose label depends on isNewHtml for the item's URL.
 */
package dalneNia.bangladesh.playback;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio50827 audio;
    final AudioItem item;
    final StreamMetadata info;

    ShowTrackInfoRunnable(final Audio50827 audioActivity, final AudioItem i,
            final StreamMetadata streamMetadata) {
        this.audio = audioActivity;
        this.item = i;
        this.info = streamMetadata;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio50827.applyStreamInfo(this.audio, this.item, this.info);
        Audio50827.prepareTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        if (Audio50827.isNewHtml(this.audio, this.item.getUrl())) {
            Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
        } else {
            Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
    }
}
