/*
 * Binds an Audio50894 activity to its AudioService. On connect it stores the service, marks it
 * bound, refreshes the seek bar, starts blinking if playback is paused, reconciles the two
 * playlists and refreshes the mode indicators. On disconnect only serviceBound is cleared, and
 * audioService keeps its last value.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the AudioService.
 * 
 */
final class AudioServiceConnection implements ServiceConnection {

    final Audio50894 audio;

    AudioServiceConnection(final Audio50894 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        Playlist playlist;
        PlaylistAdapter listadapter;

        this.audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.audio.serviceBound = true;
        this.audio.updateSeekBar();
        Playlist.isLoggingEnabled();
        if (this.audio.audioService.getState() == PlayerState.Paused) {
            this.audio.startBlinking();
        }
        if ((this.audio.playlist != null) && (this.audio.audioService != null)) {
            playlist = this.audio.audioService.getPlaylist();
            // A service with no playlist, or an empty one, takes the activity's playlist from
            // position 0 in the current playlist mode. A different non-empty service playlist is
            // left as it is.
            if ((playlist == null) || (playlist.size() == 0)) {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.setStartPosition(0);
                this.audio.audioService.setPlayOrder(this.audio.getPlaylistMode());
            } else if (this.audio.playlist.isSamePlaylist(playlist)) {
                // When both describe the same playlist, the activity adopts the service's instance
                // and repoints the list adapter at it, so both sides share one object.
                this.audio.playlist = playlist;
                this.audio.audioService.setStartPosition(0);
                this.audio.audioService.setPlayOrder(this.audio.getPlaylistMode());
                this.audio.getPlaylistMode();
                listadapter = (PlaylistAdapter) this.audio.getListAdapter();
                if (listadapter != null) {
                    listadapter.setPlaylist(playlist);
                }
            }
            this.audio.getPlaylistMode();
            if (this.audio.needsInitialSelection) {
                this.audio.populateList(this.audio.getListView());
                this.audio.savePlaylist();
            }
        }
        this.audio.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        this.audio.serviceBound = false;
    }
}
