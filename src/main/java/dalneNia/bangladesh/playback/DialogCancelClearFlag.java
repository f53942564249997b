package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

/**
 * Clear flag when the track info dialog is cancelled.
 * 
 */
final class DialogCancelClearFlag implements DialogInterface.OnCancelListener {
	DialogCancelClearFlag(final Audio50892 parent) {
		this.parent = parent;
	}

	/**
	 * Cancelling by back key clears the same flag that a button click clears.
	 */
	public final void onCancel(final DialogInterface dialog) {
		parent.showingTrackInfo = false;
	}

	private final Audio50892 parent;

}
