package dalneNia.bangladesh.playback;

import android.widget.Toast;

/**
 * The parent is both the owner of dialog 3 and the Context for the toast.
 */
final class TrackInfoToastRunnable implements Runnable {
	TrackInfoToastRunnable(final Audio50892 parent) {
		this.parent = parent;
	}

	/*
	 * Close the progress dialog and report that track info could not be
	 * obtained.
	 */
	public final void run() {
		parent.removeDialog(3);
		Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio50892 parent;
}
