package dalneNia.bangladesh.playback;

import android.widget.Toast;

//Tells the user that the track info could not be loaded.
final class AudioTrackInfoToastTask implements Runnable {
        private final Audio92949 audio;

        AudioTrackInfoToastTask(Audio92949 newAudio) {
            audio = newAudio;
        }

        @Override
        public final void run() {
            // Removes dialog 3 without showing dialog 2, so the user sees only the toast.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
