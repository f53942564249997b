/*
 * Handles binding to the playback service. On connect it stores the service, updates the seek bar,
 * and starts the progress indicator if playback is paused. It then reconciles playlists: a service
 * with no playlist receives the local one, and a service holding the same list has its copy
 * adopted and pushed to the adapter. The shuffle and repeat indicators are updated last. On
 * disconnect only serviceBound is cleared.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class PlayerServiceConnectionTwo implements ServiceConnection {
    final Audio50869 owner;

    PlayerServiceConnectionTwo(Audio50869 audio) {
        owner=audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires a ServiceBinder that returns an AudioService; any other binder throws
        // ClassCastException.
        owner.audioService = (AudioService)((ServiceBinder) service).getService();
        owner.serviceBound = true;

        // Update UI components to match service
        owner.updateSeekBar();

        Log.d("Audio50869", "audio service connected");

        // Sync paused state if the service is paused
        if (owner.audioService.getState() == PlayerState.Paused) {
            // Only the Paused state starts the indicator from here; other states leave it alone.
            owner.progressIndicator.start();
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
                if (owner.playlist.matches(serviceList)) {
                    // Update local version of playlist
                    owner.playlist = serviceList;

                    // If the lists differ, nothing changes: the service keeps its list and the
                    // screen keeps its own.
                    owner.audioService.setPlayerType(0);
                    owner.audioService.setResumeEnabled(false);
                    Log.d("Audio50869", "playlist taken from the service");

                    // The cast assumes the adapter is a PlaylistAdapter. Giving it serviceList
                    // keeps the rows on the same instance the owner now holds.
                    PlaylistAdapter listAdapter = (PlaylistAdapter)owner.getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(serviceList);
                    }
                }
            }

            Log.d("Audio50869", "service playlist checked");

            // A pending list load is done only once the service is known, and the seek bar is
            // updated again after it.
            if (owner.playlistNeedsLoad) {
                owner.updateListView(owner.getListView());
                owner.updateSeekBar();
            }
        }

        // Finish initializing
        owner.updateShuffleIndicator(owner.getPlaylistMode());
        // Each indicator reads its mode from the owner after the playlist has been settled.
        owner.updateRepeatIndicator(owner.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // audioService is left set, so null checks on that field still see the old service.
        owner.serviceBound = false;
    }
}
