/*
 * When the attached dialog is cancelled, clears the activity's showingTrackInfo flag so the track
 * info is no longer treated as showing.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class DialogCancelListener3 implements DialogInterface.OnCancelListener {
    final Audio92883 activity;

    DialogCancelListener3(Audio92883 parent) {
        this.activity = parent;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
