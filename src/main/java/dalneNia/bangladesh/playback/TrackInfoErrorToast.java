/*
 * When run, removes dialog 3 and then shows a long toast saying the track info could not be
 * fetched.
 */
package dalneNia.bangladesh.playback;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio92883 activity;

    TrackInfoErrorToast(Audio92883 parent) {
        this.activity = parent;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
