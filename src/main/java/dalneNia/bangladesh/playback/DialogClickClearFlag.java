package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

/**
 * Clear flag when a button of the track info dialog is clicked.
 * 
 */
final class DialogClickClearFlag implements DialogInterface.OnClickListener {
	DialogClickClearFlag(final Audio50892 parent) {
		this.parent = parent;
	}

	/**
	 * Any button clears the flag; which button was pressed is not checked.
	 */
	public final void onClick(final DialogInterface dialog, final int which) {
		parent.showingTrackInfo = false;
	}

	private final Audio50892 parent;

}
