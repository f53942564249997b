/*
 * A click on any dialog button clears the owner's showingTrackInfo flag, because the button index
 * is ignored.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class DismissOnClickListener implements DialogInterface.OnClickListener {
   final Audio50868 owner;

    DismissOnClickListener(Audio50868 audio) {
        owner=audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.showingTrackInfo = false;
    }
}
