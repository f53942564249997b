/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, with the owner
 * as the context.
 */
package dalneNia.bangladesh.playback;

import android.widget.Toast;

final class UnableInfoRunnable implements Runnable {
    final Audio50868 owner;

    UnableInfoRunnable(Audio50868 audio)
    {
        owner=audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
