package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

/**
 * When the dialog is cancelled, this clears the owner's showingTrackInfo flag so the flag matches
 * a dialog that is no longer shown.
 */
final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
   final Audio50868 owner;

    DismissOnCancelListener(Audio50868 audio) {
        owner=audio;
    }

    @Override
    public final void onCancel(DialogInterface aboutDialog) {
        owner.showingTrackInfo = false;
    }
}
