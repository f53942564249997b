/*
 * Passes player broadcasts on to the Audio50868 activity it is built with, updating the track
 * title, seek bar, time text, play/pause buttons and the blinking-time ticker. The activity
 * registers it in onStart for five actions and unregisters it in onStop. A broadcast only has an
 * effect while isPlayingPlaylist says the service holds the activity's own playlist.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio50868$AudioServiceReceiver extends BroadcastReceiver {
    final Audio50868 activity;

    public Audio50868$AudioServiceReceiver(Audio50868 audio) {
        this.activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This check covers the whole handler: with no service attached, or with the service on
        // another playlist, isPlayingPlaylist is false and the broadcast is dropped.
        if (this.activity.isPlayingPlaylist()) {
            if ("dalneNia.bangladesh.broadcast.STATE_CHANGED".equals(action)) {
                String stateAction = intent.getStringExtra("dalneNia.bangladesh.extra.STATE");
                intent.getIntExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry the exact name of a PlayerState constant;
                // Enum.valueOf throws for a missing or unknown name.
                switch (PlayerState.valueOf(stateAction)) {
                    // A track is starting: take the title from the service, show pause, stop the
                    // blink and rewind the bar and time to zero before any position arrives.
                    case Preparing:
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopProgressTicker();
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        this.activity.resetSeekBar();
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.stopProgressTicker();
                        // The title is blanked only when it isn't already the no_track text, so
                        // that placeholder stays after a stop.
                        if (this.activity.statusText != null
                                && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    // Stopping the ticker also forces the current time visible; updatePlaybackUi
                    // then reloads max, position and total time.
                    case Playing:
                        this.activity.updatePlaybackUi();
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopProgressTicker();
                        break;
                    // While paused the ticker drives the blinking current time.
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.startProgressTicker();
                        break;
                    default:
                        break;
                }
                // Rows are repainted after each state change so the list can show the new state of
                // the current track.
                BaseAdapter localBaseAdapter = (BaseAdapter) this.activity.getListAdapter();
                if (localBaseAdapter != null) {
                    localBaseAdapter.notifyDataSetChanged();
                }
            }
            else if ("dalneNia.bangladesh.broadcast.POSITION_CHANGED".equals(action)) {
                // If the seek bar hasn't been looked up yet, the whole position update is dropped,
                // time text included.
                if (this.activity.seekBar != null) {
                    int seekPosition = intent.getIntExtra("dalneNia.bangladesh.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(seekPosition);
                    this.activity.setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            }
            else if ("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("dalneNia.bangladesh.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder; a real text becomes an
                // empty title while the service is stopped, unless the placeholder is already on
                // screen.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = this.activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
                    if (this.activity.statusText != null) {
                        String currentStatus = this.activity.statusText;
                        String noTrack = this.activity.getString(R.string.no_track);
                        if (!currentStatus.equals(noTrack))
                            nowPlayingText = "";
                    }
                }
                this.activity.setTrackTitle(nowPlayingText);
            }
            else if (!"dalneNia.bangladesh.broadcast.TRACK_CHANGED".equals(action)) {
                if ("dalneNia.bangladesh.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("dalneNia.bangladesh.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        this.activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
