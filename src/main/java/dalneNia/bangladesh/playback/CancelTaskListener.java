package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {

    final Audio50827 audio;

    CancelTaskListener(final Audio50827 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.audio.infoAsyncTask != null) {
            this.audio.infoAsyncTask.cancel(true);
            Audio50827.clearTrackInfo(this.audio);
            Audio50827.clearInfoTask(this.audio);
            this.audio.removeDialog(3);
        }
    }
}
