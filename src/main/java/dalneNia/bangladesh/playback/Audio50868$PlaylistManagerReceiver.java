/*
 * Handles the playlist manager's broadcasts for Audio50868: a loaded or expanded playlist replaces
 * the activity's playlist, a missing one triggers expansion, and an expansion error hides the
 * refresh spinner. On load and expand it takes the playlist published through
 * Audio50868_PlaylistManager.getCurrentPlaylist, reapplies the saved shuffle and repeat modes,
 * hands it to the service and refreshes the list and mode indicators.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50868$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio50868 activity;

    public Audio50868$PlaylistManagerReceiver(Audio50868 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("dalneNia.bangladesh.Audio50868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so it compares the service's playlist
            // with the old one: false with no service, true when the service has no playlist yet,
            // otherwise whether both are the same playlist. True therefore implies a service
            // exists, which the setPlaylist call below relies on.
            boolean isPlaying = activity.audioService == null ? false : activity.audioService.getPlaylist() == null ? true
                    : activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
            // The modes come from preferences first because they overwrite the loaded playlist's
            // own modes.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlaylistMode();
            Playlist newPlaylist = Audio50868_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                activity.syncServicePlaylist(activity.playlist);
                activity.restoreListState(activity.getListView());
                activity.updateModeIndicators();
                // Only the load path saves here; the expand request already carries
                // SAVE_AFTER_EXPANDING.
                activity.savePlaylist();
                if (isPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(0);
                }
                activity.updatePlaybackUi();
                // A service paused on this playlist gets its blinking time restarted, which
                // updatePlaybackUi does not do.
                boolean isPaused = activity.audioService != null
                        && activity.isPlayingPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused;
                if (isPaused) {
                    activity.startProgressTicker();
                }
            }
        }
        else if ("dalneNia.bangladesh.Audio50868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playlistChanged = activity.audioService == null ? false : activity.audioService.getPlaylist() == null ? true
                    : activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlaylistMode();
            Playlist newPlaylist = Audio50868_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                activity.syncServicePlaylist(activity.playlist);
                activity.restoreListState(activity.getListView());
                activity.updateModeIndicators();
                if (playlistChanged) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(0);
                }
            }
            // Runs even when no playlist arrived, so the spinner shown by expandPlaylist goes away
            // either way.
            activity.hideRefreshProgress();
        }
        else if ("dalneNia.bangladesh.Audio50868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist was usable, so ask the manager to expand one from the track
            // resource arrays.
            activity.expandPlaylist();
        }
        else if (!"dalneNia.bangladesh.Audio50868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "dalneNia.bangladesh.Audio50868.PlaylistManager.broadcast.ERROR".equals(action)) {
            String errorStatus = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS");
            if (errorStatus != null) {
                // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has an effect,
                // clearing the spinner left by a failed expansion.
                switch (PlaylistStatus.valueOf(errorStatus)) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
