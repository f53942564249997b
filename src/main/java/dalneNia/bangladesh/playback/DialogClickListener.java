/*
 * Any button press on the dialog this listener is attached to clears showingTrackInfo; which
 * button was pressed is ignored.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class DialogClickListener implements android.content.DialogInterface.OnClickListener {

    final Audio50894 audio;

    DialogClickListener(final Audio50894 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.audio.showingTrackInfo = false;
    }
}
