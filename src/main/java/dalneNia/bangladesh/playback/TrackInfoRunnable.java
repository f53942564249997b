package dalneNia.bangladesh.playback;

/**
 * Same steps as ShowTrackInfoRunnable for Audio50852. It swaps dialog 3 for dialog 2 with the
 * stream info, then logs the isNewHtml result for the item's URL.
 */
final class TrackInfoRunnable implements Runnable {

    final Audio50852 audio;
    final AudioItem item;
    final StreamMetadata info;

    TrackInfoRunnable(final Audio50852 audioActivity, final AudioItem i,
            final StreamMetadata info) {
        this.audio = audioActivity;
        this.item = i;
        this.info = info;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio50852.applyStreamInfo(this.audio, this.item, this.info);
        Audio50852.prepareTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        if (Audio50852.isNewHtml(this.audio, this.item.getUrl())) {
            Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
        } else {
            Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
    }
}
