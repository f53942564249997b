/*
 * On connect, stores the audio service, marks the activity connected, updates the seek bar, and
 * starts position blinking if the player is paused. It then reconciles the service's playlist with
 * the activity's: a missing or empty service playlist receives the activity's playlist at index 0,
 * and a matching one replaces the activity's own and is passed to the adapter. If
 * needsPlaylistRefresh is set, the list is then rebuilt and its state saved. Indicators are
 * updated last.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class LegacyPlaybackServiceConnection implements ServiceConnection {
    final Audio92949 activity;

    LegacyPlaybackServiceConnection(Audio92949 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();

        // The returned value is discarded.
        Playlist.isLoggingEnabled();
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.startPositionBlinking();
        }

        Playlist playlist;
        if ((activity.playlist != null) && (activity.audioService != null)) {
            playlist = activity.audioService.getPlaylist();
            // For example, a service holding zero tracks takes the activity's playlist, starts at
            // its first track and gets the play order from getPlaylistMode.
            if ((playlist == null) || (playlist.size() == 0)) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.getPlaylist().setCurrentIndex(0);
                activity.audioService.setPlayOrder(activity.getPlaylistMode());
            } else if (activity.playlist.isSamePlaylist(playlist)) {
                // From here on the activity and the service hold the same Playlist object, so
                // changes made through either are seen by both.
                activity.playlist = playlist;
                activity.audioService.setPlayOrder(activity.getPlaylistMode());
                activity.getPlaylistMode();
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // The refresh below runs in both branches, including when the playlists differ.
            activity.getPlaylistMode();
            if (activity.needsPlaylistRefresh) {
                activity.updateListView(activity.getListView());
                activity.savePlaylistState();
            }
        }
        // Runs even when the activity has no playlist.
        activity.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // audioService keeps its reference; only serviceConnected drops.
        activity.serviceConnected = false;
    }
}
