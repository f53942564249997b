/*
 * Shows track info when the track's file could not be read. It clears the owner's pending
 * track-info task and scroll offset, and fills the info fields from only the item's title and
 * description. It then rebuilds dialog 2, shows it and logs an analytics event.
 */
package dalneNia.bangladesh.playback;

final class AssetInfoErrorRunnable implements Runnable {
   final Audio50868 owner;
    final AudioItem item;

    AssetInfoErrorRunnable(Audio50868 audio, AudioItem httpAudioItem) {
        owner=audio;
        item =  httpAudioItem;
    }

    @Override
    public final void run() {
        // Hide track info dialog box
        owner.removeDialog(3);

        // Clear track info task variables
        owner.trackInfoTask = null; owner.gettingTrackInfoItem = null;
        owner.trackInfoScrollY = 0;

        owner.trackInfoTitle = item.getTitle();
        // Artist, album, year and Shoutcast are blanked so values from an earlier track cannot
        // appear in the dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();
        // Removing the managed dialog makes the Activity build it again from these fields instead
        // of reusing an old instance.
        owner.removeDialog(Audio50868.DIALOG_TRACK_INFO);

        // Show track info
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
