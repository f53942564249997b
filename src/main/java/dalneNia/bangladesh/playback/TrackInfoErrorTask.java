/*
 * Shows dialog 2 for an item whose track info could not be read, with only its title and
 * description filled and the other fields blank. First it removes dialog 3, clears the pending
 * asyncTask and item, and resets the scroll.
 */
package dalneNia.bangladesh.playback;

final class TrackInfoErrorTask implements Runnable {
    final Audio50869 audio;
    final AudioItem item;

    TrackInfoErrorTask(final Audio50869 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.asyncTask = null; audio.pendingItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // Removing dialog 2 before showing it makes the dialog rebuild from the new fields.
        audio.removeDialog(2);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
