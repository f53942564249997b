/*
 * When its dialog is cancelled, interrupts Audio50951's running track-info task, resets the saved
 * scroll offset, clears the task and its pending item, and removes dialog 3.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class CancelLoadingTaskOnCancelOne implements DialogInterface.OnCancelListener {
    final Audio50951 audio;

    CancelLoadingTaskOnCancelOne(Audio50951 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no task running nothing happens, so a repeated cancel does nothing.
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            audio.trackInfoScrollY = 0;
            audio.trackInfoTask = null; audio.pendingTrackItem = null;
            audio.removeDialog(3);
        }
    }
}
