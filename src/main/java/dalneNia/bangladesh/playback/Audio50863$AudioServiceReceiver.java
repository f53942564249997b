/*
 * Turns the playback service's broadcasts into updates on the Audio50863 screen by calling its
 * package-level fields and methods. It reacts only while the screen's playlist is the one the
 * service is playing. STATE_CHANGED sets the play/pause buttons, seek bar, time and title for the
 * new player state and then redraws the list. POSITION_CHANGED moves the seek bar,
 * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title. The activity
 * registers the receiver in onStart and unregisters it in onStop.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio50863$AudioServiceReceiver extends BroadcastReceiver {
    final Audio50863 activity;

    public Audio50863$AudioServiceReceiver(Audio50863 audio) {
        super();
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts are dropped whenever isPlayingPlaylist is false, which is the case when the
        // service or the playlist is missing or the service plays another playlist, so this
        // screen's controls follow only its own playlist.
        if (activity.isPlayingPlaylist()) {
            if ("dalneNia.bangladesh.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("dalneNia.bangladesh.extra.STATE");
                intent.getIntExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
                // valueOf needs an exact constant name: a missing STATE extra throws
                // NullPointerException and an unknown name throws IllegalArgumentException, and
                // both escape onReceive.
                switch (PlayerState.valueOf(state)) {
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.showCurrentTime();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.showCurrentTime();
                    // On stop the title is blanked, except when it currently shows the no_track
                    // text, which is left in place.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.showCurrentTime();
                    break;
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.pauseProgressDisplay();
                    break;
                default:
                    break;
                }
                BaseAdapter baseadapter = (BaseAdapter) activity.getListAdapter();
                if (baseadapter != null) {
                    baseadapter.notifyDataSetChanged();
                }
            } else if ("dalneNia.bangladesh.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("dalneNia.bangladesh.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("dalneNia.bangladesh.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes no_track. A real text is still blanked while the
                // service is stopped, unless no_track is already showing, which matches the
                // Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                activity.setTrackTitle(nowPlaying);
            } else if (!"dalneNia.bangladesh.broadcast.TRACK_CHANGED".equals(action)
                    && "dalneNia.bangladesh.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("dalneNia.bangladesh.extra.ERROR_MESSAGE");
                if (error != null) {
                    activity.setTrackTitle(error);
                }
            }
        }
    }
}
