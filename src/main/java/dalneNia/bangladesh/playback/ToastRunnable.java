/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package dalneNia.bangladesh.playback;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
	final Audio50894 audio;

	ToastRunnable(Audio50894 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
