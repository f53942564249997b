/*
 * Turns playback broadcasts from the audio service into updates on the Audio50951 screen. The
 * receiver keeps the activity passed to its constructor and first checks isPlayingThisPlaylist, so
 * broadcasts arrive with no effect while another playlist is playing or no service is known. State
 * changes drive the play/pause buttons, seek bar, time text and blink, then redraw the list;
 * position, now-playing text and error broadcasts each update one view.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio50951$AudioServiceReceiver extends BroadcastReceiver {
    final Audio50951 audioActivity;

    public Audio50951$AudioServiceReceiver(Audio50951 audioActivity) {
        this.audioActivity = audioActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingThisPlaylist is false while audioService is null, so every broadcast is dropped
        // until the service connection sets it.
        if (this.audioActivity.isPlayingThisPlaylist()) {
            if ("dalneNia.bangladesh.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("dalneNia.bangladesh.extra.STATE");
                intent.getIntExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
                // PlayerState.valueOf throws if the STATE extra names no constant, and a missing
                // extra makes it throw NullPointerException.
                switch (PlayerState.valueOf(stateName)) {
                    // A new track is starting: show its title if the service is known, show pause,
                    // end the blink and put the position back to 0:00.
                    case Preparing:
                        if (this.audioActivity.audioService != null) {
                            this.audioActivity.setTrackTitle(this.audioActivity.audioService.getNowPlayingText());
                        }
                        this.audioActivity.updatePlayPauseButtons(true);
                        this.audioActivity.stopProgressBlink();
                        if (this.audioActivity.seekBar != null) {
                            this.audioActivity.seekBar.setProgress(0);
                        }
                        this.audioActivity.setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        this.audioActivity.resetSeekBar();
                        this.audioActivity.updatePlayPauseButtons(false);
                        this.audioActivity.stopProgressBlink();
                        // The title is cleared only when it is not already the no_track text, so
                        // that placeholder stays on screen after a stop.
                        if (this.audioActivity.statusText != null && !this.audioActivity.statusText.equals(this.audioActivity.getString(R.string.no_track))) {
                            this.audioActivity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        this.audioActivity.updateSeekBar();
                        this.audioActivity.updatePlayPauseButtons(true);
                        this.audioActivity.stopProgressBlink();
                        break;
                    // Paused shows play and starts blinking the current time; every other handled
                    // state calls stopProgressBlink to end it.
                    case Paused:
                        this.audioActivity.updatePlayPauseButtons(false);
                        this.audioActivity.startProgressBlink();
                        break;
                    default:
                        break;
                }
                // Runs for every STATE_CHANGED broadcast, including states the switch ignores, so
                // the rows redraw with the new state.
                BaseAdapter listAdapter = (BaseAdapter) this.audioActivity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("dalneNia.bangladesh.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.audioActivity.seekBar != null) {
                    // A missing extra gives position 0; the same value sets the bar and, through
                    // TimeFormatter, the elapsed time text.
                    int seekPosition = intent.getIntExtra("dalneNia.bangladesh.extra.SEEK_POSITION", 0);
                    this.audioActivity.seekBar.setProgress(seekPosition);
                    this.audioActivity.setTimeCurrent(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("dalneNia.bangladesh.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; a real text is blanked while the
                // service is stopped, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = this.audioActivity.getString(R.string.no_track);
                } else if (this.audioActivity.audioService != null && this.audioActivity.audioService.getState() == PlayerState.Stopped && this.audioActivity.statusText != null && !this.audioActivity.statusText.equals(this.audioActivity.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                this.audioActivity.setTrackTitle(nowPlayingText);
            } else if (!"dalneNia.bangladesh.broadcast.TRACK_CHANGED".equals(action)
                    && "dalneNia.bangladesh.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, TRACK_CHANGED doing nothing; a missing message
                // leaves the title as it was.
                String errorMessage = intent.getStringExtra("dalneNia.bangladesh.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    this.audioActivity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
