/*
 * Sets showingTrackInfo on an Audio92949 back to false when the dialog this listener is attached
 * to is cancelled, undoing the flag set before dialog 2 opens.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

//Reset the track info showing flag on cancel.
final class AudioCancelFlagListener implements DialogInterface.OnCancelListener {
        private final Audio92949 audio;

        AudioCancelFlagListener(Audio92949 newAudio) {
            audio = newAudio;
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            audio.showingTrackInfo = false;
        }
    }
