/*
 * Puts the TrackMetadata passed to onMetadata into the Audio99197 track info fields and opens
 * dialog 2, after closing dialog 3 and the refresh progress. The title and description always come
 * from the AudioItem. Artist, album and year come from the metadata, or are set to empty strings
 * when it is null, and shoutcast is always cleared.
 */
package dalneNia.bangladesh.playback;

//Handles the track info loaded by MediaMetadataRetriever.
final class PlaylistMetadataCallback implements MetadataCallback5 {
        private final AudioItem item;

        private final Audio99197 audio;

        PlaylistMetadataCallback(Audio99197 newAudio, AudioItem item) {
            audio = newAudio;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            audio.removeDialog(3);
            audio.hideRefreshProgress();
            audio.trackInfoTitle = item.getTitle();

            if (metadata != null) {
                audio.trackInfoArtist = metadata.getArtist();
                audio.trackInfoAlbum  = metadata.getAlbum();
                audio.trackInfoYear   = metadata.getYear();
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum  = "";
                audio.trackInfoYear   = "";
            }

            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.getDescription();

            audio.updateSeekBar();
            audio.showingTrackInfo = true;
            // savePlaylist runs after showingTrackInfo is set and before showDialog(2). The
            // analytics label records MediaMetadata as the source.
            audio.savePlaylist();
            audio.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }
