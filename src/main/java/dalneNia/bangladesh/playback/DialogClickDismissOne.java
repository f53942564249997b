/*
 * Clears Audio50951's showingTrackInfo flag when any button of its dialog is clicked, whichever
 * button it was.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class DialogClickDismissOne implements DialogInterface.OnClickListener {
    final Audio50951 audio;

    DialogClickDismissOne(Audio50951 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        audio.showingTrackInfo = false;
    }
}
