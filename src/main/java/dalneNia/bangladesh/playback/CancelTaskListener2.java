/*
 * When its dialog is cancelled and a track-info task is running, this cancels the task, resets the
 * scroll offset and task fields, and removes dialog 3.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
   final Audio50868 owner;

    CancelTaskListener2(Audio50868 audio) {
        owner=audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Stop track info loading task and clear variables
        if (owner.trackInfoTask != null) {
            owner.trackInfoTask.cancel(true);
            owner.trackInfoScrollY = 0;

            // Both fields are cleared together so no item stays tied to a cancelled task, and a
            // new request can start.
            owner.trackInfoTask = null; owner.gettingTrackInfoItem = null;

            owner.removeDialog(3);
        }
    }
}
