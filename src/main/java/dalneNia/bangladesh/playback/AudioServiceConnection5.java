/*
 * Handles binding of Audio50952 to its AudioService. On connect it stores the service, marks it
 * bound and refreshes the seek bar, then reconciles playlists. A missing or empty service playlist
 * is replaced by the activity's playlist, starting at index 0. A service playlist with the same
 * items replaces the activity's copy and is handed to the list adapter. A different non-empty
 * service playlist is left untouched. Disconnecting only clears the bound flag.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection5 implements ServiceConnection {
    final Audio50952 audio;

    AudioServiceConnection5(Audio50952 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        audio.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        Audio50952.access$4000();
        // access$6800 runs only when the service reports PlayerState.Paused at the moment of
        // binding.
        if (audio.audioService.getState() == PlayerState.Paused) {
            Audio50952.access$6800(audio);
        }
        if (audio.playlist != null && audio.audioService != null) {
            Playlist playlist = audio.audioService.getPlaylist();
            // Null and empty count alike here, so in either case the local playlist is pushed with
            // its first track as current.
            if (playlist == null || playlist.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.setCurrentIndex(0);
                audio.audioService.setPlayMode(Audio50952.access$4800());
            } else if (audio.playlist.hasSameItems(playlist)) {
                // With the same items, the service's instance replaces the local one, so adapter
                // and service hold one object, and its current track is kept.
                audio.playlist = playlist;
                audio.audioService.setPlayMode(Audio50952.access$4800());
                Audio50952.access$4800();
                PlaylistListAdapter listAdapter;
                listAdapter = (PlaylistListAdapter) audio.getListAdapter();
                // The list adapter may not be set yet, so a null adapter is skipped.
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            Audio50952.access$4800();
            // access$7600 and then access$7700 run only when pendingPlaylistSync was set, and only
            // when the activity has a playlist.
            if (audio.pendingPlaylistSync) {
                Audio50952.access$7600(audio);
                Audio50952.access$7700(audio);
            }
        }
        Audio50952.access$7100(audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        audio.serviceBound = false;
    }
}
