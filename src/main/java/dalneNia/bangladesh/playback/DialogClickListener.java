package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class DialogClickListener implements android.content.DialogInterface.OnClickListener {

    final Audio50827 audio;

    DialogClickListener(final Audio50827 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.audio.showingTrackInfo = false;
    }
}
