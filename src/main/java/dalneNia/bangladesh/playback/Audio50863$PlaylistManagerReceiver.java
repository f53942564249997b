/*
 * Applies the playlist manager's broadcast results to the Audio50863 screen. LOADED and EXPANDED
 * take the manager's current playlist, give it the stored repeat and shuffle modes, sync it into
 * the playback service and redraw the list and indicators. LOADED also saves the playlist and
 * refreshes the seek bar. NOT_LOADED falls back to expanding the playlist from resources, and both
 * EXPANDED and an ERROR with ERROR_EXPANDING status hide the refresh progress.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50863$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio50863 activity;

    public Audio50863$PlaylistManagerReceiver(Audio50863 audio) {
        super();
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean sameFeed = true;
        String action = intent.getAction();
        if ("dalneNia.bangladesh.Audio50863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // sameFeed becomes false when no service is bound, or when the service holds a
            // playlist other than the screen's current one. It is computed before
            // activity.playlist is replaced, so the comparison is against the old playlist. It
            // stays true when the service has no playlist, and a true value implies a non-null
            // service at the setPlaylist call below.
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                sameFeed = false;
            }
            RepeatMode repeatmode = activity.getRepeatMode();
            PlayOrder shufflemode = activity.getPlaylistMode();
            Playlist playlist = Audio50863_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatmode);
                activity.playlist.setPlayOrder(shufflemode);
                // The sync runs before the list redraws, so the new playlist already carries the
                // service's current track and player state when its rows are drawn.
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();
                activity.savePlaylist();
                if (sameFeed) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setStartPosition(0);
                }
                activity.updateSeekBar();
                if (activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused) {
                    activity.pauseProgressDisplay();
                }
            }
        } else if ("dalneNia.bangladesh.Audio50863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            activity.expandPlaylist();
        } else if ("dalneNia.bangladesh.Audio50863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                sameFeed = false;
            }
            RepeatMode repeatmode = activity.getRepeatMode();
            PlayOrder shufflemode = activity.getPlaylistMode();
            Playlist playlist = Audio50863_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatmode);
                activity.playlist.setPlayOrder(shufflemode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();
                if (sameFeed) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setStartPosition(0);
                }
            }
            // Progress is hidden even when the manager returned no playlist, so the spinner does
            // not outlive a finished expansion.
            activity.hideRefreshProgress();
        } else if (!"dalneNia.bangladesh.Audio50863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "dalneNia.bangladesh.Audio50863.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS");
            if (status != null) {
                switch (PlaylistStatus.valueOf(status)) {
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
