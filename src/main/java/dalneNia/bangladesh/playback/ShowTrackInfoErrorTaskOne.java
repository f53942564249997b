/*
 * Shows the track-info dialog for an item whose metadata could not be read. It removes dialog 3,
 * clears the task, pending item and scroll offset, and fills the fields from the item alone,
 * leaving artist, album, year and shoutcast empty.
 */
package dalneNia.bangladesh.playback;

final class ShowTrackInfoErrorTaskOne implements Runnable {
    final Audio50951 audio;
    final AudioItem item;

    ShowTrackInfoErrorTaskOne(Audio50951 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.pendingTrackItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // Removing dialog 2 before showDialog makes the activity create it again from the new
        // fields instead of reusing the earlier instance.
        audio.removeDialog(2);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        String str = "Audio";
        Analytics.trackEvent(str, "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
