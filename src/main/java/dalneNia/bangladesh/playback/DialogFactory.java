/*
 * createDialog makes an alert with the app name as its title, the error message and an OK button
 * whose null listener only dismisses it; prepareDialog makes it cancellable.
 */
package dalneNia.bangladesh.playback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds dialog 0, the error dialog that the screens share.
 */
public final class DialogFactory {
    private DialogFactory() {
    }

    public static Dialog createDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    public static void prepareDialog(Dialog dialog) {
        dialog.setCancelable(true);
    }
}
