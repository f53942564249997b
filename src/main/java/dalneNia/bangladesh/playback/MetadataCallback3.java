/*
 * Shows metadata that arrived for one item. It clears the pending task and copies the item's title
 * and description, plus artist, album and year from the metadata, into the owner's track-info
 * fields. It then rebuilds and shows dialog 2 and logs an analytics event.
 */
package dalneNia.bangladesh.playback;

final class MetadataCallback3 implements MetadataCallback5 {
    final Audio50868 owner;
    final AudioItem item;

    MetadataCallback3(Audio50868 audio, AudioItem httpAudioItem) {
        owner=audio;
        item =  httpAudioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Hide track info dialog box
        owner.removeDialog(3);

        // Clear track info task variables
        owner.trackInfoTask = null; owner.gettingTrackInfoItem = null;

        // Update params passed with track information
        owner.trackInfoTitle = item.getTitle();

        // A null result still shows the dialog, with artist, album and year left blank.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.getArtist();
            owner.trackInfoAlbum = metadata.getAlbum();
            owner.trackInfoYear = metadata.getYear();
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blank on both branches of this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();

        // Removing the managed dialog makes the Activity rebuild it from the new fields instead of
        // reusing an old instance.
        owner.removeDialog(Audio50868.DIALOG_TRACK_INFO);

        // Show track info
        owner.showingTrackInfo = true;
        // A zero offset means a later ScrollRunnable2 opens the new text at the top.
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
        // Log event
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
