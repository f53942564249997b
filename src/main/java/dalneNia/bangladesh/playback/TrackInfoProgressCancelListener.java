/*
 * Reacts to a dialog being cancelled: if audio has a running trackInfoLoader, it is cancelled with
 * interruption, its item and loader are cleared, and dialog 3 is removed.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
    final Podcast10119 audio;

    TrackInfoProgressCancelListener(Podcast10119 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (audio.trackInfoLoader != null) {
            audio.trackInfoLoader.cancel(true);
            // With the loader nulled, a repeated cancel finds nothing and does nothing.
            audio.trackInfoItem = null;
            audio.trackInfoLoader = null;
            audio.removeDialog(3);
        }
    }
}
