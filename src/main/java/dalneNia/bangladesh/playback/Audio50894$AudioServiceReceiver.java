/*
 * Mirrors broadcasts from the player service onto the host activity's controls, but only while the
 * activity's playlist is the one the service plays. STATE_CHANGED updates the play/pause buttons,
 * seek bar, blinking time and title for each PlayerState, then redraws the list rows.
 * POSITION_CHANGED moves the seek bar and time label, NOW_PLAYING_TEXT_CHANGED sets the title, and
 * ERROR shows its message. The activity registers it in onStart and unregisters it in onStop.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio50894$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Host activity whose package-private fields and methods are updated directly.
     */
    final Audio50894 audio;

    public Audio50894$AudioServiceReceiver(Audio50894 host) {
    	audio = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a different playlist are ignored entirely.
            if (audio.isPlayingPlaylist()) {
	            if ("dalneNia.bangladesh.broadcast.STATE_CHANGED".equals(action)) {
	                String state = intent.getStringExtra("dalneNia.bangladesh.extra.STATE");
	                intent.getIntExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);

	                // The STATE extra must name a PlayerState constant; valueOf throws on an
	                // absent or unknown name.
	                switch (PlayerState.valueOf(state)) {
	                    case Preparing: {
	                    	// A new track is starting: the title comes from the service, the pause
	                    	// button shows and the time resets to 0:00.
	                    	if (audio.audioService != null) {
	                    		audio.setTrackTitle(audio.audioService.getNowPlayingText());
	                    	}

	                    	audio.updatePlayPauseButtons(true);

	                    	audio.stopBlinking();

	                    	if (audio.seekBar != null) {
	                    		audio.seekBar.setProgress(0);
	                    	}

	                    	audio.setCurrentTime("0:00");

	                        break;
	                    }
	                    case Stopped: {
	                    	audio.resetSeekBar();
	                    	audio.updatePlayPauseButtons(false);

	                    	audio.stopBlinking();

	                    	// The title is cleared unless it already shows no_track, so that
	                    	// message stays after a stop.
	                    	if ((audio.statusText != null)
	                    			&& !audio.statusText.equals(
				                    			audio.getString(R.string.no_track))) {
	                    		audio.setTrackTitle("");
	                    	}

	                        break;
	                    }
	                    case Playing: {
	                    	audio.updateSeekBar();
	                    	audio.updatePlayPauseButtons(true);

	                    	audio.stopBlinking();

	                        break;
	                    }
	                    case Paused: {
	                    	// Paused shows the play button and starts the time label blinking.
	                    	audio.updatePlayPauseButtons(false);

	                    	audio.startBlinking();

	                        break;
	                    }

	                    default: {
	                        break;
	                    }
	                }

					// Rows are redrawn after every state change so they reflect the new state.
					BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	            }
	            else if ("dalneNia.bangladesh.broadcast.POSITION_CHANGED".equals(action)) {
	            	if (audio.seekBar != null) {
	            		// The position uses the seek bar's units, whose max updateSeekBar sets to
	            		// the track duration.
	            		int position = intent.getIntExtra("dalneNia.bangladesh.extra.SEEK_POSITION", 0);
	            		audio.seekBar.setProgress(position);

	            		audio.setCurrentTime(TimeFormatter.formatTime(position));
	            	}
	            }
	            else if ("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            	String trackName = intent.getStringExtra("dalneNia.bangladesh.extra.NOW_PLAYING_TEXT");
	            	// Empty text becomes no_track. With the service stopped, any other text is
	            	// replaced by "" unless the current title is no_track. Example: stopped, title
	            	// "Song A", new text "Song B" gives an empty title.
	            	if ((trackName == null) || (trackName.length() == 0)) {
	            		trackName = audio.getString(R.string.no_track);
	            	}
	            	else if ((audio.audioService != null)
	            			&& (audio.audioService.getState() == PlayerState.Stopped)
	            			&& (audio.statusText != null)
	            			&& !audio.statusText.equals(audio.getString(R.string.no_track))) {
            			trackName = "";
	            	}

	            	audio.setTrackTitle(trackName);
	            }
	            else if (!"dalneNia.bangladesh.broadcast.TRACK_CHANGED".equals(action)
	            		&& "dalneNia.bangladesh.broadcast.ERROR".equals(action)) {
					String errorText = intent.getStringExtra("dalneNia.bangladesh.extra.ERROR_MESSAGE");
					if (errorText != null) {
						audio.setTrackTitle(errorText);
					}
				}
            }
    }
}
