/*
 * Connects an Audio50892 screen to its audio service and reconciles the screen's playlist with the
 * one the service holds. On connect it stores the service, marks it connected and refreshes the
 * seek bar and indicators. On disconnect only the connected flag is cleared, so audioService keeps
 * its last reference.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class AudioServiceConnection3 implements ServiceConnection {
    final Audio50892 audio;

    AudioServiceConnection3(final Audio50892 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder binder) {
        audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        audio.serviceConnected = true;
        audio.updateSeekBar();
        Log.d("Audio50892", "audio service connected");
        // A paused service starts the progress blink straight away, before any playlist work.
        if (audio.audioService.getState() == PlayerState.Paused) {
            audio.startProgressBlink();
        }
        // With no local playlist there is nothing to reconcile, so only the indicators are
        // refreshed.
        if ((audio.playlist == null) || (audio.audioService == null)) {
            audio.updateIndicators();
            return;
        }

        final Playlist existingPlaylist = audio.audioService.getPlaylist();
        // A non-empty service playlist that is this same playlist replaces the local one and keeps
        // its current track.
        if ((existingPlaylist != null) && (existingPlaylist.size() != 0)) {
            if (audio.playlist.isSamePlaylist(existingPlaylist)) {
                audio.playlist = existingPlaylist;
                audio.audioService.setPlayOrder(audio.getPlaylistMode());
                audio.getPlaylistMode();
                final PlaylistAdapter adapter = (PlaylistAdapter) audio
                        .getListAdapter();
                if (adapter != null) {
                    // Refresh the playlist.
                    adapter.setPlaylist(existingPlaylist);
                }
            }
        }
        else {
            // Save the current playlist.
            audio.audioService.setPlaylist(audio.playlist);
            // The handed-over playlist is rewound to index 0, so playback starts from its first
            // item.
            audio.audioService.getPlaylist().setCurrentIndex(0);
            audio.audioService.setPlayOrder(audio.getPlaylistMode());
        }
        audio.getPlaylistMode();
        // A pending list refresh is applied once, and the flag is cleared so later connections
        // skip it.
        if (audio.needsPlaylistRefresh) {
            audio.refreshListAdapter(audio.getListView());
            audio.needsPlaylistRefresh = false;
        }
        audio.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        audio.serviceConnected = false;
    }
}
