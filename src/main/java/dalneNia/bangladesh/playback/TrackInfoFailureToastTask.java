/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message on the
 * Audio50869 screen.
 */
package dalneNia.bangladesh.playback;

import android.widget.Toast;

final class TrackInfoFailureToastTask implements Runnable {
    final Audio50869 audio;

    TrackInfoFailureToastTask(final Audio50869 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
