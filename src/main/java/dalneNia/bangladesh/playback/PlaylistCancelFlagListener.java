/*
 * Sets showingTrackInfo on an Audio99197 back to false when the dialog this listener is attached
 * to is cancelled, undoing the flag set before dialog 2 opens.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

//Reset the track info showing flag on cancel.
final class PlaylistCancelFlagListener implements DialogInterface.OnCancelListener {
        private final Audio99197 audio;

        PlaylistCancelFlagListener(Audio99197 newAudio) {
            audio = newAudio;
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            audio.showingTrackInfo = false;
        }
    }
