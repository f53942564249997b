package dalneNia.bangladesh.playback;

import android.widget.Toast;

//Tells the user that the track info could not be loaded.
final class PlaylistTrackInfoToastTask implements Runnable {
        private final Audio99197 audio;

        PlaylistTrackInfoToastTask(Audio99197 newAudio) {
            audio = newAudio;
        }

        @Override
        public final void run() {
            // Removes dialog 3 without showing dialog 2, so the user sees only the toast.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
