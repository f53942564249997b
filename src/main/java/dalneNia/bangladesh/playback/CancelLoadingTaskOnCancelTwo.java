package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class CancelLoadingTaskOnCancelTwo implements DialogInterface.OnCancelListener {
    final Audio50952 audio;

    CancelLoadingTaskOnCancelTwo(Audio50952 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Acts only when a task exists; cancel(true) may also interrupt its running worker thread.
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            Audio50952.access$5300(audio);
            Audio50952.access$5000(audio);
            audio.removeDialog(3);
        }
    }
}
