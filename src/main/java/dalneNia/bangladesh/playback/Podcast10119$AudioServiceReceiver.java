/*
 * Keeps the activity's list rows, seek bar and status line in step with the audio service's
 * broadcasts. Every broadcast is dropped unless isPlayingPlaylist reports that the service is
 * playing this activity's playlist, so events for other playlists never reach this screen. A state
 * change redraws the rows, a position change moves the seek bar and its time label, and an error
 * replaces the status text.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast10119$AudioServiceReceiver extends BroadcastReceiver {

	public Podcast10119$AudioServiceReceiver(final Podcast10119 activity) {
		this.podcast = activity;

	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();

		if (this.podcast.isPlayingPlaylist()) {
			if ("dalneNia.bangladesh.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("dalneNia.bangladesh.extra.STATE");
				intent.getIntExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);

				// Refresh the list so the playing state of the items is shown.
				BaseAdapter la = (BaseAdapter) this.podcast.getListAdapter();

				if (la != null) {
					la.notifyDataSetChanged();
				}
			} else if ("dalneNia.bangladesh.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are skipped while seekBar is null, as it is after onStop.
				if (this.podcast.seekBar != null) {
					// Update seek bar position
					int position = intent.getIntExtra("dalneNia.bangladesh.extra.SEEK_POSITION", 0);

					this.podcast.seekBar.setProgress(position);

					// Update current time text display
					if (this.podcast.timeCurrentView == null) {
						// The time label is looked up on first use and cached in the activity's
						// field.
						this.podcast.timeCurrentView = (TextView) this.podcast.findViewById(R.id.time_current);
					}

					if (this.podcast.timeCurrentView != null) {
						TextView tv = this.podcast.timeCurrentView;

						tv.setText(TimeFormatter.formatTime(position));
					}
				}
			} else if ("dalneNia.bangladesh.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("dalneNia.bangladesh.extra.ERROR_MESSAGE");

				if (error != null) {
					this.podcast.setStatusText(error);
				}
			}
		}
	}

	final Podcast10119 podcast;
}
