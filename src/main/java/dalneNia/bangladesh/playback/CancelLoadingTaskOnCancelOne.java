package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class CancelLoadingTaskOnCancelOne implements DialogInterface.OnCancelListener {
    final Audio50951 audio;

    CancelLoadingTaskOnCancelOne(Audio50951 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Acts only when a task exists; cancel(true) may also interrupt its running worker thread.
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            Audio50951.access$5300(audio);
            Audio50951.access$5000(audio);
            audio.removeDialog(3);
        }
    }
}
