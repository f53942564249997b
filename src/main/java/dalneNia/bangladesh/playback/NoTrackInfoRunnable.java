/*
 * Removes dialog 3 from Podcast10119 and shows a long toast saying the track info could not be
 * fetched.
 */
package dalneNia.bangladesh.playback;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable {
    final Podcast10119 audio;

    NoTrackInfoRunnable(Podcast10119 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
