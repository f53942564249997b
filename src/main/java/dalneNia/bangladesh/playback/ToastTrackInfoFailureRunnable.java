package dalneNia.bangladesh.playback;

import android.widget.Toast;

/**
 * Close the progress dialog and report that track info could not be obtained.
 * 
 */
final class ToastTrackInfoFailureRunnable implements Runnable {
	ToastTrackInfoFailureRunnable(final Audio50893 parent) {
		this.parent = parent;
	}

	public final void run() {
		parent.removeDialog(3);
		// The parent serves as the toast's Context after dialog 3 is removed.
		Toast.makeText(parent, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	private final Audio50893 parent;

}
