/*
 * Connects an Audio99197 to its audio service: it stores the service, refreshes the seek bar,
 * hides the refresh progress, then reconciles the activity's playlist with the service's. A
 * missing or empty service playlist is replaced by the activity's. A matching one is taken over by
 * the activity and its adapter instead, so both then hold the same Playlist object.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

//Sets up the audio service binder.
final class AudioServiceConnection6 implements ServiceConnection {
        private final Audio99197 audio;

        AudioServiceConnection6(Audio99197 newAudio) {
            audio = newAudio;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder holding an AudioService; any other binder makes
            // these casts throw ClassCastException.
            audio.audioService = (AudioService) ((ServiceBinder) service).getService();
            audio.isBound = true;
            audio.updateSeekBar();
            audio.hideRefreshProgress();

            // When it connects to a paused player, the progress timer is stopped so the shown
            // position does not advance.
            if (audio.audioService.getState() == PlayerState.Paused) {
                audio.progressTimer.stop();
            }

            if ((audio.playlist != null) && (audio.audioService != null)) {
                Playlist apl = audio.audioService.getPlaylist();

                // Both branches reset the start position to 0 and push the activity's repeat mode
                // to the service. A non-empty service playlist that does not match is left
                // untouched.
                if ((apl == null) || (apl.size() == 0)) {
                    audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.setStartPosition(0);
                    audio.audioService.setRepeatMode(audio.getRepeatMode());
                } else if (audio.playlist.matches(apl)) {
                    //Take the playlist from the service.
                    audio.playlist = apl;
                    audio.audioService.setStartPosition(0);
                    audio.audioService.setRepeatMode(audio.getRepeatMode());
                    audio.getRepeatMode();

                    PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(apl);
                    }
                }

                audio.getRepeatMode();

                // A pending reload rebuilds the adapter from the list view and expands the
                // playlist now that the service is available.
                if (audio.playlistNeedsReload) {
                    audio.updateListAdapter(audio.getListView());
                    audio.expandPlaylist();
                }
            }

            // saveListPosition runs on every connect, even when playlist is null.
            audio.saveListPosition();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            audio.isBound = false;
        }
    }
