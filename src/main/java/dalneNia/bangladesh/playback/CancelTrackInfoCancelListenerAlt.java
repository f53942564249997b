/*
 * Cancels the running track-info task when its dialog is cancelled, then resets the loader,
 * finishes the task and removes dialog 3 through the parent's own methods.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class CancelTrackInfoCancelListenerAlt implements
		DialogInterface.OnCancelListener {
	CancelTrackInfoCancelListenerAlt(final Audio50893 parent) {
		this.parent = parent;
	}

	public final void onCancel(final DialogInterface dialog) {
		if (parent.trackInfoTask != null) {
			parent.trackInfoTask.cancel(true);
			parent.resetTrackInfoLoader();
			parent.finishTrackInfoTask();
			parent.removeDialog(3);
		}
	}

	private final Audio50893 parent;

}
