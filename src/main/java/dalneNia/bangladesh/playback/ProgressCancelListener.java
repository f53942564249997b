/*
 * Cancels the screen's running metadata task when its progress dialog is cancelled, then clears
 * the pending item and task and removes the dialog; with no task it does nothing.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {

    final Audio50863 audio;

    ProgressCancelListener(final Audio50863 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.audio.metadataTask != null) {
            this.audio.metadataTask.cancel(true);
            this.audio.pendingItem = null;
            this.audio.metadataTask = null;
            this.audio.removeDialog(3);
        }
    }
}
