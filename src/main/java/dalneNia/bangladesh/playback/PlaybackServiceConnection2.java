/*
 * On connect, stores the audio service, marks Audio92883 connected, updates the seek bar and calls
 * an activity helper if the player is paused. It then reconciles playlists: a missing or empty
 * service playlist receives the activity's, and a matching one replaces the activity's and goes to
 * the adapter. Both paths set the track index to 0 and set shuffle from access$4800. If
 * needsPlaylistRefresh is set, two refresh helpers run, and a final helper always runs.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection2 implements ServiceConnection {
    final Audio92883 activity;

    PlaybackServiceConnection2(Audio92883 parent) {
        this.activity = parent;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        Audio92883.access$4000();
        if (activity.audioService.getState() == PlayerState.Paused) Audio92883.access$6800(activity);
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // For example, a service playlist of size 0 is replaced with the activity's playlist,
            // starting at track 0.
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.setTrackIndex(0);
                activity.audioService.setShuffle(Audio92883.access$4800());
            } else if (activity.playlist.matches(playlist)) {
                // Both sides now share one Playlist object; unlike the empty case, the adapter is
                // also given it.
                activity.playlist = playlist;
                activity.audioService.setTrackIndex(0);
                activity.audioService.setShuffle(Audio92883.access$4800());
                Audio92883.access$4800();
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            // The refresh check below runs in both branches and also when the playlists do not
            // match.
            Audio92883.access$4800();
            if (activity.needsPlaylistRefresh) {
                Audio92883.access$7600(activity);
                Audio92883.access$7700(activity);
            }
        }
        // Runs even when the activity has no playlist.
        Audio92883.access$7100(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // audioService keeps its reference; only serviceConnected drops.
        activity.serviceConnected = false;
    }
}
