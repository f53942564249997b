/*
 * Shows the track-info dialog for a Podcast10119 activity using only the AudioItem. It removes
 * dialog 3, drops the pending loader and item, fills the title and description from the item, sets
 * the other fields to empty strings rather than null and the scroll to 0, sets showingTrackInfo,
 * shows dialog 2 and logs an error event.
 */
package dalneNia.bangladesh.playback;

final class TrackInfoErrorRunnable implements Runnable {

    final Podcast10119 audio;
    final AudioItem item;

    TrackInfoErrorRunnable(final Podcast10119 audioActivity, final AudioItem i) {
        this.audio = audioActivity;
        this.item = i;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoLoader = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
