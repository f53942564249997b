package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player service and aligns its playlist with the activity's playlist.
 */
final class PlayerServiceConnection implements ServiceConnection {
    final Audio50868 owner;

    PlayerServiceConnection(Audio50868 audio) {
        owner=audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires the binder to be a ServiceBinder.
        owner.audioService = (AudioService)((ServiceBinder) service).getService();
        owner.serviceConnected = true;

        // Update UI components to match service
        owner.updatePlaybackUi();

        Audio50868.logDebug();

        // Sync paused state if the service is paused
        if (owner.audioService.getState() == PlayerState.Paused) {
            Audio50868.syncPausedState(owner);
        }


        if (owner.playlist != null && owner.audioService != null) {
            Playlist serviceList = owner.audioService.getPlaylist();

            // Service has no playlist, so hand it the local one
            if (serviceList == null || serviceList.size() == 0) {
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.setCurrentIndex(0);
                owner.audioService.setListPosition(Audio50868.getListPosition());
            }
            else {
                // If both playlists match, adopt the service's copy
                if (owner.playlist.matches(serviceList)) {
                    // Update local version of playlist
                    owner.playlist = serviceList;

                    owner.audioService.setCurrentIndex(0);
                    owner.audioService.setListPosition(Audio50868.getListPosition());
                    Audio50868.getListPosition();

                    PlaylistAdapter listAdapter = (PlaylistAdapter)owner.getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(serviceList);
                    }
                }
            }

            Audio50868.getListPosition();

            // Selection is synced only when it was marked pending.
            if (owner.pendingSelectionSync) {
                Audio50868.syncSelection(owner);
                Audio50868.refreshListSelection(owner);
            }
        }

        // Finish initializing
        Audio50868.afterServiceConnected(owner);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared. The audioService reference is kept.
        owner.serviceConnected = false;
    }
}
