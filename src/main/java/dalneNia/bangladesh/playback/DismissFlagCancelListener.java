/*
 * Clears the Audio50869 showingTrackInfo flag when its dialog is cancelled.
 * DismissFlagClickListener does the same on button clicks.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class DismissFlagCancelListener implements DialogInterface.OnCancelListener {
    final Audio50869 audio;

    DismissFlagCancelListener(final Audio50869 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
