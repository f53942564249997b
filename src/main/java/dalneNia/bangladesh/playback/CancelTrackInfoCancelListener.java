/*
 * Cancels the running track-info task when its dialog is cancelled, resets the saved scroll offset
 * and pending item, and removes dialog 3.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

/**
 * Provide for user to cancel asynchronous task to gather track info.
 * 
 */
final class CancelTrackInfoCancelListener implements
		DialogInterface.OnCancelListener {
	CancelTrackInfoCancelListener(final Audio50892 parent) {
		this.parent = parent;
	}

	public final void onCancel(final DialogInterface dialog) {
		// With no task running nothing happens, so a second cancel does no work.
		if (parent.trackInfoTask != null) {
			parent.trackInfoTask.cancel(true);
			parent.trackInfoScrollY = 0;
			// Clearing both fields lets later code see that no lookup is in progress.
			parent.trackInfoTask = null; parent.pendingTrackInfoItem = null;
			parent.removeDialog(3);
		}
	}

	private final Audio50892 parent;

}
