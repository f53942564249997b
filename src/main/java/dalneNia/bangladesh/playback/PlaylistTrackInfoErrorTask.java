/*
 * Builds the track info for an Audio99197 from the AudioItem alone and opens dialog 2. Title and
 * description come from the item, while artist, album, year and shoutcast are set to empty
 * strings. The analytics label records an AssetFileDescriptor error.
 */
package dalneNia.bangladesh.playback;

//Shows the track info without metadata.
final class PlaylistTrackInfoErrorTask implements Runnable {
        private final AudioItem item;

        private final Audio99197 audio;

        PlaylistTrackInfoErrorTask(Audio99197 newAudio, AudioItem newItem) {
            audio = newAudio;
            item  = newItem;
        }

        @Override
        public final void run() {
            // Dialog 3 and the refresh progress close first. The fields and showingTrackInfo are
            // set before showDialog(2), so dialog 2 shows the values assigned here.
            audio.removeDialog(3);
            audio.hideRefreshProgress();
            audio.savePlaylist();
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum  = "";
            audio.trackInfoYear   = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.getDescription();
            audio.updateSeekBar();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
