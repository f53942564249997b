package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

//Cancels the track info task when the progress dialog is cancelled.
final class PlaylistCacheCancelListener implements DialogInterface.OnCancelListener {
        private final Audio99197 audio;

        PlaylistCacheCancelListener(Audio99197 newAudio) {
            audio = newAudio;
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            // Does nothing if no track info task exists. Otherwise cancel(true) may interrupt it,
            // then the playlist is saved and the UI reset.
            if (audio.trackInfoTask != null) {
                //Cancel getting the track info and reset the UI.
                audio.trackInfoTask.cancel(true);
                audio.savePlaylist();
                audio.hideRefreshProgress();
                audio.removeDialog(3);
            }
        }
    }
