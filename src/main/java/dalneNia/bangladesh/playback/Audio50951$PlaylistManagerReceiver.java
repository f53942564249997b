/*
 * Reacts to the playlist manager's broadcasts for Audio50951. After a load or an expand, the
 * playlist that Audio50951_PlaylistManager now holds replaces the activity's playlist, takes the
 * saved repeat and shuffle modes, is synced to the service and shown in the list. A failed load
 * starts an expand, and the end of an expand or an ERROR_EXPANDING status hides the refresh
 * progress.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50951$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio50951 audioActivity;

    public Audio50951$PlaylistManagerReceiver(Audio50951 audioActivity) {
        this.audioActivity = audioActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("dalneNia.bangladesh.Audio50951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Checked before the swap: the service counts as on this playlist when it has none yet
            // or its playlist matches the old one.
            boolean playlistWasPlaying = false;
            if (this.audioActivity.audioService != null && (this.audioActivity.audioService.getPlaylist() == null || this.audioActivity.audioService.getPlaylist().isSamePlaylist(this.audioActivity.playlist))) {
                playlistWasPlaying = true;
            }
            // The saved repeat and shuffle choices are applied to the new playlist, overriding
            // whatever modes it was loaded with.
            RepeatMode repeatMode = this.audioActivity.getRepeatMode();
            PlayOrder shuffleMode = this.audioActivity.getShuffleMode();
            Playlist newPlaylist = Audio50951_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.audioActivity.playlist = newPlaylist;
                this.audioActivity.playlist.setRepeatMode(repeatMode);
                this.audioActivity.playlist.setPlayOrder(shuffleMode);
                this.audioActivity.syncServicePlaylist(this.audioActivity.playlist);
                this.audioActivity.refreshList(this.audioActivity.getListView());
                this.audioActivity.updateModeIndicators();
                // Only the load path saves here; the expand path relies on the
                // SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                this.audioActivity.savePlaylist();
                // The flag is only set when audioService was non-null, so the calls below have a
                // service.
                if (playlistWasPlaying) {
                    this.audioActivity.audioService.setPlaylist(this.audioActivity.playlist);
                    this.audioActivity.audioService.setPlayerType(0);
                }
                this.audioActivity.updateSeekBar();
                // Restarts the time blink when the service is paused on this playlist, as a Paused
                // state broadcast would.
                if (this.audioActivity.audioService != null && this.audioActivity.isPlayingThisPlaylist() && this.audioActivity.audioService.getState() == PlayerState.Paused) {
                    this.audioActivity.startProgressBlink();
                }
            }
        } else if ("dalneNia.bangladesh.Audio50951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to building the playlist afresh from the resource arrays.
            this.audioActivity.expandPlaylist();
        } else if ("dalneNia.bangladesh.Audio50951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playlistWasPlaying2 = false;
            if (this.audioActivity.audioService != null && (this.audioActivity.audioService.getPlaylist() == null || this.audioActivity.audioService.getPlaylist().isSamePlaylist(this.audioActivity.playlist))) {
                playlistWasPlaying2 = true;
            }
            RepeatMode repeatMode2 = this.audioActivity.getRepeatMode();
            PlayOrder shuffleMode2 = this.audioActivity.getShuffleMode();
            Playlist newPlaylist2 = Audio50951_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist2 != null) {
                this.audioActivity.playlist = newPlaylist2;
                this.audioActivity.playlist.setRepeatMode(repeatMode2);
                this.audioActivity.playlist.setPlayOrder(shuffleMode2);
                this.audioActivity.syncServicePlaylist(this.audioActivity.playlist);
                this.audioActivity.refreshList(this.audioActivity.getListView());
                this.audioActivity.updateModeIndicators();
                if (playlistWasPlaying2) {
                    this.audioActivity.audioService.setPlaylist(this.audioActivity.playlist);
                    this.audioActivity.audioService.setPlayerType(0);
                }
            }
            // Runs whether or not a playlist was current, so the progress started by
            // expandPlaylist is cleared.
            this.audioActivity.hideProgressAction();
        } else if (!"dalneNia.bangladesh.Audio50951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "dalneNia.bangladesh.Audio50951.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                switch (PlaylistStatus.valueOf(statusString)) {
                    case ERROR_EXPANDING:
                        this.audioActivity.hideProgressAction();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
