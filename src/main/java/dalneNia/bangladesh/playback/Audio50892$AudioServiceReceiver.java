/*
 * Passes playback broadcasts from the audio service on to the activity's controls. onReceive acts
 * only while the service is playing the activity's own playlist, as isPlayingPlaylist reports. A
 * broadcast about any other playlist therefore leaves this screen unchanged. State changes drive
 * the play and pause buttons, the seek bar, the time label, the blink and the status text, and
 * then redraw the list. Position changes move the seek bar and time label, and now-playing and
 * error broadcasts set the status line. The receiver reads the activity's package-visible fields
 * directly, so audioService, seekBar and statusText may each be null and are checked before use.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio50892$AudioServiceReceiver extends BroadcastReceiver {
	/** Activity to receive the AudioService calls. */
	private final Audio50892 owner;

	/**
	 * Constructor.
	 * 
	 * @param audio The Audio50892.
	 */
	public Audio50892$AudioServiceReceiver(Audio50892 audio) {
		// The activity is held for the receiver's lifetime. onStart creates the receiver and
		// onStop unregisters it and drops the reference.
		owner = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
	
		// Every branch sits under this check. With no bound service, or with the service playing
		// another playlist, the whole broadcast is ignored.
		if (owner.isPlayingPlaylist()) {
			if ("dalneNia.bangladesh.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent
						.getStringExtra("dalneNia.bangladesh.extra.STATE");
				int playerType = intent.getIntExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
				
				// valueOf needs the exact name of a PlayerState constant. An unknown name throws
				// IllegalArgumentException, and a missing STATE extra passes null and throws too,
				// so the sender must always include a valid state.
				PlayerState state = PlayerState.valueOf(playerState);
				switch(state) {
				case Preparing: {
					if (owner.audioService != null) {
						owner.setStatusText(owner.audioService.getNowPlayingText());
					}
					owner.updatePlayPauseButtons(true);
					owner.stopProgressBlink();
					if (owner.seekBar != null) {
						owner.seekBar.setProgress(0);
					}
					// A track that is being prepared starts from zero, so the time label is reset
					// to match the seek bar.
					owner.setCurrentTimeText("0:00");
					break;
				}
				case Stopped: {
					owner.resetSeekBar();
					owner.updatePlayPauseButtons(false);
					owner.stopProgressBlink();
					// Stopping clears the status line unless it already shows the no-track text,
					// which is kept. For example, "Song" becomes "", but no_track stays as it is.
					if (owner.statusText != null &&
							!owner.statusText.equals(owner.getString(R.string.no_track))) {
						owner.setStatusText("");
					}
					break;
				}
				case Playing: {
					owner.updateSeekBar();
					owner.updatePlayPauseButtons(true);
					owner.stopProgressBlink();
					break;
				} 
				case Paused: {
					owner.updatePlayPauseButtons(false);
					owner.startProgressBlink();
					break;
				}
				default:
					break;
				}
				
				// Rows show per-track state, so after any state change the adapter is told to
				// redraw even if the switch did nothing.
				BaseAdapter mediaListAdapter = (BaseAdapter)
						owner.getListAdapter();
				if (mediaListAdapter != null) {
					mediaListAdapter.notifyDataSetChanged();
				}
			} else if ("dalneNia.bangladesh.broadcast.POSITION_CHANGED".equals(action)) {
				if (owner.seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"dalneNia.bangladesh.extra.SEEK_POSITION", 0);
					owner.seekBar.setProgress(seekPosition);
					// The extra defaults to 0 when it is absent. For example, a position of 75
					// sets the bar to 75 and shows TimeFormatter's text for 75.
					owner.setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newStatus = intent.getStringExtra(
						"dalneNia.bangladesh.extra.NOW_PLAYING_TEXT");
				// An empty or missing now-playing text falls back to the no-track string, so the
				// line is never blank for this reason.
				if (newStatus == null || newStatus.length() == 0) {
					// Don't show generic text.
					newStatus = owner.getString(R.string.no_track);
				} else {
					// While the service is stopped, a non-empty text is blanked unless the status
					// already shows no-track. For example, a stopped service with status "Song"
					// gets "".
					if (owner.audioService != null &&
							owner.audioService.getState() == PlayerState.Stopped) {
						if (owner.statusText != null &&
								!owner.statusText.equals(owner.getString(R.string.no_track))) {
							newStatus = "";
						}
					}
				}
				owner.setStatusText(newStatus);
			} else if ("dalneNia.bangladesh.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("dalneNia.bangladesh.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra(
						"dalneNia.bangladesh.extra.ERROR_MESSAGE");
				// A missing error message leaves the current status text in place.
				if (error != null) {
					owner.setStatusText(error);
				}
			}
		}
	}
}
