/*
 * Clears showingTrackInfo when any dialog button is clicked; the which argument is ignored, so
 * every button has the same effect.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
	final Audio50863 audio;

	DialogOkListener(Audio50863 audio) {
		this.audio = audio;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}
}
