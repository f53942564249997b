/*
 * Handles binding to the playback service. On connect it stores the service and refreshes the
 * playback UI, and starts the progress ticker if playback is paused. It then reconciles playlists:
 * a service with no playlist receives the local one, and a service holding the same list has its
 * copy adopted and pushed to the list adapter. Mode indicators are updated last. On disconnect
 * only serviceConnected is cleared.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class PlayerServiceConnection implements ServiceConnection {
    final Audio50868 owner;

    PlayerServiceConnection(Audio50868 audio) {
        owner=audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires a ServiceBinder that returns an AudioService; any other binder throws
        // ClassCastException.
        owner.audioService = (AudioService)((ServiceBinder) service).getService();
        owner.serviceConnected = true;

        // Update UI components to match service
        owner.updatePlaybackUi();

        Log.d("Audio50868", "audio service connected");

        // Sync paused state if the service is paused
        if (owner.audioService.getState() == PlayerState.Paused) {
            // Only the Paused state starts the ticker from here; other states leave it alone.
            owner.startProgressTicker();
        }


        if (owner.playlist != null && owner.audioService != null) {
            Playlist serviceList = owner.audioService.getPlaylist();

            // Service has no playlist, so hand it the local one
            if (serviceList == null || serviceList.size() == 0) {
                owner.audioService.setPlaylist(owner.playlist);
                // Player type 0 and resume off are set both when handing over a playlist and when
                // adopting one.
                owner.audioService.setPlayerType(0);
                owner.audioService.setResumeEnabled(false);
            }
            else {
                // If both playlists match, adopt the service's copy
                if (owner.playlist.isSamePlaylist(serviceList)) {
                    // Update local version of playlist
                    owner.playlist = serviceList;

                    // If the lists differ, nothing changes: the service keeps its list and the
                    // screen keeps its own.
                    owner.audioService.setPlayerType(0);
                    owner.audioService.setResumeEnabled(false);
                    Log.d("Audio50868", "playlist taken from the service");

                    // The cast assumes the adapter is a PlaylistAdapter. Giving it serviceList
                    // keeps the rows on the same instance the owner now holds.
                    PlaylistAdapter listAdapter = (PlaylistAdapter)owner.getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(serviceList);
                    }
                }
            }

            Log.d("Audio50868", "service playlist checked");

            // A pending selection sync is done only once the service is known, and the UI is
            // refreshed again after the list state is restored.
            if (owner.pendingSelectionSync) {
                owner.restoreListState(owner.getListView());
                owner.updatePlaybackUi();
            }
        }

        // Finish initializing
        owner.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // audioService is left set, so null checks on that field still see the old service.
        owner.serviceConnected = false;
    }
}
