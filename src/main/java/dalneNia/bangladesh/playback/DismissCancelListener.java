/*
 * Cancelling the dialog, such as with the back key, clears showingTrackInfo, just as a button
 * press does.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {

    final Audio50894 audio;

    DismissCancelListener(final Audio50894 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
