/*
 * When the attached dialog is cancelled and a trackInfoTask exists, cancels that task with
 * interruption allowed, calls two activity helpers and removes dialog 3. With no task, nothing
 * happens.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class InfoDialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio92883 activity;

    InfoDialogCancelListener(Audio92883 parent) {
        this.activity = parent;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            // Passing true lets the task's worker thread be interrupted if it is running.
            activity.trackInfoTask.cancel(true);
            Audio92883.access$5300(activity);
            Audio92883.access$5000(activity);
            activity.removeDialog(3);
        }
    }
}
