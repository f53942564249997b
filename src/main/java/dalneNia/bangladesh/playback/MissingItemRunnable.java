/*
 * Closes dialog 3 on the audio screen and shows a long toast saying the track's info could not be
 * read.
 */
package dalneNia.bangladesh.playback;

import android.widget.Toast;

final class MissingItemRunnable implements Runnable {

    final Audio50863 audio;

    MissingItemRunnable(final Audio50863 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
