package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

/**
 * Cancelling bypasses the click listener, so the flag is cleared here as well.
 */
final class DialogCancelResetTwo implements DialogInterface.OnCancelListener {
    final Audio50952 audio;

    DialogCancelResetTwo(Audio50952 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        audio.showingTrackInfo = false;
    }
}
