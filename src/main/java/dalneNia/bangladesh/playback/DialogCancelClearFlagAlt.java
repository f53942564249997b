/*
 * Clears the parent's showingTrackInfo flag when the track-info dialog is cancelled.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class DialogCancelClearFlagAlt implements
		DialogInterface.OnCancelListener {
	DialogCancelClearFlagAlt(final Audio50893 parent) {
		this.parent = parent;
	}

	public final void onCancel(final DialogInterface dialog) {
		parent.showingTrackInfo = false;
	}

	private final Audio50893 parent;

}
