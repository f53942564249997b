/*
 * Clears Podcast10119's showingTrackInfo flag when its dialog is cancelled, for example by the
 * back key.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Podcast10119 audio;

    TrackInfoCancelListener(Podcast10119 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        audio.showingTrackInfo = false;
    }
}
