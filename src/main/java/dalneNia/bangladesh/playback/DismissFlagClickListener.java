/*
 * Clears the Audio50869 showingTrackInfo flag on any button click in its dialog, whatever the
 * button id.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class DismissFlagClickListener implements DialogInterface.OnClickListener {
    final Audio50869 audio;

    DismissFlagClickListener(final Audio50869 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        audio.showingTrackInfo = false;
    }
}
