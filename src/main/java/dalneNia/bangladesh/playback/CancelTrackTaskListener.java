/*
 * When its dialog is cancelled, it cancels the running asyncTask with interruption, clears the
 * task and its pending item, resets the saved scroll and removes dialog 3. If no task is running,
 * it does nothing.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class CancelTrackTaskListener implements DialogInterface.OnCancelListener {
    final Audio50869 audio;

    CancelTrackTaskListener(final Audio50869 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        if (audio.asyncTask != null) {
            audio.asyncTask.cancel(true);
            audio.trackInfoScrollY = 0;
            audio.asyncTask = null; audio.pendingItem = null;
            audio.removeDialog(3);
        }
    }
}
