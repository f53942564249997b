/*
 * Dialog click listener for a Podcast10119 screen; TrackInfoCancelListener clears the same flag
 * when the dialog is cancelled instead of clicked.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

/**
 * Any button clears showingTrackInfo; which button is ignored.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Podcast10119 audio;

    TrackInfoOkListener(Podcast10119 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        audio.showingTrackInfo = false;
    }
}
