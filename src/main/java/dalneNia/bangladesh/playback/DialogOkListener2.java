/*
 * When any button of the attached dialog is clicked, clears showingTrackInfo, whatever value
 * arrives in which.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class DialogOkListener2 implements DialogInterface.OnClickListener {
    final Audio92883 activity;

    DialogOkListener2(Audio92883 parent) {
        this.activity = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
