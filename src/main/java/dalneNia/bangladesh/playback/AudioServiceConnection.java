package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the AudioService.
 * 
 */
final class AudioServiceConnection implements ServiceConnection {

    final Audio50827 audio;

    AudioServiceConnection(final Audio50827 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        Playlist playlist;
        PlaylistAdapter listadapter;

        this.audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.audio.serviceBound = true;
        this.audio.refreshServiceState();
        Audio50827.refreshPlaybackState();
        if (this.audio.audioService.getPlayerState() == PlayerState.Paused) {
            Audio50827.handlePaused(this.audio);
        }
        if ((this.audio.playlist != null) && (this.audio.audioService != null)) {
            playlist = this.audio.audioService.getPlaylist();
            // If the service's playlist is null or empty, it takes the activity's playlist,
            // starting at position 0.
            if ((playlist == null) || (playlist.size() == 0)) {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.setPlayPosition(0);
                this.audio.audioService.setPlaylistKey(Audio50827.getCurrentPlaylistKey());
            } else if (this.audio.playlist.differsFrom(playlist)) {
                this.audio.playlist = playlist;
                this.audio.audioService.setPlayPosition(0);
                this.audio.audioService.setPlaylistKey(Audio50827.getCurrentPlaylistKey());
                Audio50827.getCurrentPlaylistKey();
                listadapter = (PlaylistAdapter) this.audio.getListAdapter();
                if (listadapter != null) {
                    listadapter.setPlaylist(playlist);
                }
            }
            Audio50827.getCurrentPlaylistKey();
            // A refresh requested before the service was bound is carried out now.
            if (this.audio.refreshPending) {
                Audio50827.beginPendingRefresh(this.audio);
                Audio50827.finishPendingRefresh(this.audio);
            }
        }
        Audio50827.updateControls(this.audio);
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        // Only the bound flag is cleared; the audioService reference is left as it is.
        this.audio.serviceBound = false;
    }
}
