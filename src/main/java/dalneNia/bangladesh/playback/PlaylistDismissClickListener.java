/*
 * Sets showingTrackInfo on an Audio99197 back to false when any button of its dialog is clicked;
 * the which argument is ignored, so every button has the same effect.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

//Reset the track info showing flag on dismiss.
final class PlaylistDismissClickListener implements DialogInterface.OnClickListener {
        private final Audio99197 audio;

        PlaylistDismissClickListener(Audio99197 newAudio) {
            audio = newAudio;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            audio.showingTrackInfo = false;
        }
    }
