package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

/**
 * Any button clears showingTrackInfo; which button is ignored.
 */
final class DialogClickDismissTwo implements DialogInterface.OnClickListener {
    final Audio50952 audio;

    DialogClickDismissTwo(Audio50952 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        audio.showingTrackInfo = false;
    }
}
