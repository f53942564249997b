/*
 * Clears the parent's showingTrackInfo flag when any button of the track-info dialog is clicked,
 * whatever its `which` value.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class DialogClickClearFlagAlt implements
		DialogInterface.OnClickListener {
	DialogClickClearFlagAlt(final Audio50893 parent) {
		this.parent = parent;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		parent.showingTrackInfo = false;
	}

	private final Audio50893 parent;

}
