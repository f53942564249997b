/*
 * A list screen for one playlist of audio tracks, with play, pause, previous and next buttons, a
 * seek bar, and shuffle and repeat indicators. The playlist is either built directly from resource
 * arrays or, when it is expandable, loaded or expanded by the Audio50863_PlaylistManager service,
 * whose results come back through PlaylistManagerReceiver. Playback runs in AudioService, which is
 * bound in onStart and unbound in onStop. Its state broadcasts come back through
 * AudioServiceReceiver, which calls package-level methods here such as setTrackTitle and
 * updateSeekBar. Shuffle and repeat modes persist in the PREFS preference file, while the list
 * scroll position goes into the activity's own preferences. The context menu sets ringtones,
 * shares a track and fetches track info into a dialog, and it also carries cache actions.
 */
package dalneNia.bangladesh.playback;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

public class Audio50863 extends SherlockListActivity implements View.OnClickListener {

    private static boolean debugEnabled = true;
    private static HomeAsUpHelper actionBarIcons = new HomeAsUpHelper();
    private Audio50863$PlaylistManagerReceiver playlistManagerReceiver;
    private AudioTask trackInfoTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog: it is read from the dialog's scroll view when
     * state is saved and restored in onCreate.
     */
    int trackInfoScrollY;
    /**
     * These six strings fill the track info dialog in onPrepareDialog. storeTrackInfo writes them,
     * and they survive recreation through the saved-state bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose track info is being fetched. Context menu group 6 sets it and onPrepareDialog
     * consumes it. applyMetadata, onDestroy and an asset open failure clear it. While it is
     * non-null at creation, onCreate skips the stale-playlist check.
     */
    AudioItem pendingItem;
    /**
     * The fetch task now running for the track info dialog; onDestroy cancels it.
     */
    AsyncTrackTask metadataTask;
    /**
     * Compared by isNewMetadata to tell whether a live stream needs a new fetch. It is volatile so
     * a value written on another thread is seen here, and it survives recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBad7Html;
    /**
     * Decides whether onRestart reloads or expands the playlist and whether onStop saves it.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next refreshList that finds both a playlist and a service may start track 0
     * and then clears the flag.
     */
    boolean needsSyncWithService;
    private boolean retainingInstance;
    /**
     * Holds the ListView state from onRestoreInstanceState until onResume applies it, because
     * onResume runs after the restore.
     */
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu honours it once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list positions to get playlist indexes. Nothing in this class assigns it, so it
     * stays 0 and list position 3 maps to playlist index 3.
     */
    private int listOffset;
    Playlist playlist;
    PlaylistLoader pendingTask;
    /**
     * updateSeekBar looks this up again on every call, and onStop sets it to null, which is why
     * the receivers check it for null before use.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single toast is reused, so each message replaces the text of the one already shown instead
     * of creating another.
     */
    private Toast statusToast = null;
    /**
     * The last text passed to setTrackTitle. It is saved in the bundle and compared with the
     * no_track string by the service receiver.
     */
    String statusText;
    /**
     * onStop unbinds when either this or bindRequested is set, so a bind that was requested but
     * has not yet connected is still released.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context entries and the share
     * action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it rather than
     * on the thread that posts them.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Builds the share or label text for one item. With title "Song", artist "A" and year "1999"
     * the label is "Song (A, 1999)". With only an album "B" it is "Song (B)". A remote item gets a
     * space and its URI appended. With no title the URI alone is used, and with a null item the
     * label is empty. A label is wrapped in the listening_to string; an empty one is returned as "".
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        // The title is assigned to trackLabel inside the condition. A null or empty title sends
        // control to the URI branch, which overwrites trackLabel.
        if ((item != null) && ((trackLabel = item.getTitle()) != null) && (trackLabel.length() > 0)) {
            String artist = item.getArtist();
            String album = item.getAlbum();
            String year = item.getYear();
            boolean haveArtist = ((artist != null) && (artist.length() > 0));
            boolean haveAlbum = ((album != null) && (album.length() > 0));
            boolean haveYear = ((year != null) && (year.length() > 0));
            if (haveArtist || haveAlbum || haveYear) {
                trackLabel += " (";
                // Fields join in the order artist, album, year with ", " between them, so artist
                // "A", album "B" and year "1999" give "Song (A, B, 1999)".
                if (haveArtist) {
                    trackLabel += artist;
                    if (haveAlbum) {
                        trackLabel += (", " + album);
                    }
                    if (haveYear) {
                        trackLabel += (", " + year);
                    }
                } else if (haveAlbum) {
                    trackLabel += album;
                    if (haveYear) {
                        trackLabel += (", " + year);
                    }
                } else if (haveYear) {
                    trackLabel += year;
                }
                trackLabel += ")";
            }
            if (item.isRemote()) {
                if (trackLabel.length() > 0) {
                    trackLabel += " ";
                }
                trackLabel += item.getUri();
            }
        } else if ((item != null) &&
                   ((trackLabel = item.getUri()) != null) &&
                   (trackLabel.length() > 0)) {
            trackLabel = item.getUri();
        } else {
            trackLabel = "";
        }
        // Callers treat an empty result as "nothing to say" and substitute the app name
        // themselves.
        return (trackLabel.length() > 0) ? getString(R.string.listening_to, trackLabel) : "";
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for TYPE_RINGTONE the device has a phone. Only then are the
     * item, the playlist folder and the type handed to SetRingtoneService. The outcome is
     * broadcast back as RINGTONE_SET or ERROR.
     */
    private void setAsRingtone(int itemIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        final String soundType = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundType), Toast.LENGTH_LONG).show();
                    } else if ((!isPhoneAvailable()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("dalneNia.bangladesh.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("dalneNia.bangladesh.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("dalneNia.bangladesh.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String soundType = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, with maxAgeMillis passed on
     * unchanged. Callers pass AlarmManager.INTERVAL_DAY (86,400,000 ms) or 0. The answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the
     * playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("dalneNia.bangladesh.Audio50863.PlaylistManager.action.LOAD", null, this,
                Audio50863_PlaylistManager.class);
        intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Audio50863_playlist.json");
        intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The listView argument only decides whether anything happens; the scroll restore below uses
     * getListView(). The adapter is created once and then just given the current playlist.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            // set the list adapter for the list
            if (getListAdapter() == null) {
                // a list adapter needs to be created
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio50863));
            } else {
                // reuse the existing list adapter
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore the list position
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0); // if no value is stored, default to the first item in the list
                int top = prefs.getInt("listTop", 0); // if no value is stored, default to the very top of the list
                final ListView lv = getListView();
                // The list is placed with row index at pixel offset top: listIndex 5 and listTop
                // -20 put row 5 with its top 20 px above the list's top edge.
                lv.setSelectionFromTop(index, top);
            }

            // sync with service if requested
            if (needsSyncWithService && (playlist != null) && (audioService != null)) {
                final boolean sameFeed = playlist.isSamePlaylist(audioService.getPlaylist());
                // The first track starts if the service is idle (stopped), or if it is busy with a
                // different feed.
                if (audioService.isStopped() || (!sameFeed)) {
                    playTrack(0);
                }
                // The flag is cleared only inside this branch, so a request made while the
                // playlist or service is missing stays pending for a later refreshList.
                needsSyncWithService = false;
            }
        }
    }

    /**
     * The task and pending item are cleared first so a new fetch can start. Posting through the
     * handler runs TrackInfoRunnable on the activity's thread, whichever thread calls this method.
     */
    void applyMetadata(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new TrackInfoRunnable(this, item, metadata));
        }
    }

    private void updateShuffleIndicator(PlayOrder shuffleMode) {
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Switching on a null mode throws NullPointerException; getPlaylistMode does not
            // return null.
            switch (shuffleMode) {
            case SHUFFLE:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * The mode goes to both the activity's playlist and the service's, and SHUFFLE reshuffles. The
     * service playlist is reshuffled only when there is no activity playlist or its order differs
     * from the activity's, so a list already in the same order is not shuffled a second time.
     */
    private void setShuffleMode(PlayOrder shuffleMode, String toastText) {
        final Playlist activityPlaylist = playlist;
        if (activityPlaylist != null) {
            activityPlaylist.setPlayOrder(shuffleMode);
            if (shuffleMode == PlayOrder.SHUFFLE) {
                activityPlaylist.shuffle();
            }
        }
        final Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(shuffleMode);
            if (shuffleMode == PlayOrder.SHUFFLE) {
                if (((activityPlaylist == null) || (!servicePlaylist.hasSameOrder(activityPlaylist)))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored as the enum constant name and read back with valueOf, so renaming a
                // PlayOrder constant makes old stored values throw IllegalArgumentException.
                edit.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a getPlaylistMode call right after this sees the
                // new value.
                edit.commit();
            }
        }
        // Options-menu callers pass null and change the mode silently; the tappable indicators
        // pass a message.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * The service gets the mode directly and the activity playlist gets it too. It is persisted by
     * constant name under REPEAT_MODE and read back by getRepeatMode through valueOf.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        final Playlist activityPlaylist = playlist;
        if (activityPlaylist != null) {
            activityPlaylist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    void updatePlayPauseButtons(boolean isPlaying) {
        // The flag is ANDed with isPlayingPlaylist, so when the service plays another playlist
        // this screen shows play. When both buttons exist, exactly one is visible.
        isPlaying = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastBad7Html, so null gives false,
     * and "x" after "x" gives false.
     */
    boolean isNewMetadata(final String bad7Html) {
        return ((bad7Html != null) && (!bad7Html.equals(lastBad7Html)));
    }

    /**
     * Marks the track current, hands the whole playlist to the service from position 0 with resume
     * disabled, and sends the play action carrying the index. The item comes from the list
     * adapter, so an adapter must already be set. Binding uses the same intent when no bind
     * exists, and otherwise the seek bar is refreshed at once.
     */
    void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.setStartPosition(0);
            audioService.setResumeEnabled(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);
            // re-acquire TextView views from layout
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, and setAsRingtone passes only the three handled types.
     */
    private String getSoundTypeName(int soundType) {
        String result = null;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

// class variables

    private static final String PREFS = "dalneNia.bangladesh.AudioActivity";

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS = 0;

    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 means not yet resolved; onCreate fills it in from MenuHelper.
     */
    int themeIndex = -1;

    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Null while no service is connected, and onDestroy sets it back to null. Uses here check it
     * first, either directly or through isPlayingPlaylist, which is false while it is null.
     */
    AudioService audioService;

    private Audio50863$AudioServiceReceiver audioServiceReceiver;

    /**
     * When this is null, download and delete actions fall back to sending intents to
     * AudioCacheService instead of calling it.
     */
    AudioCacheService audioCacheService;

    private Audio50863$SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The same connection object serves both bindService calls and the unbindService in onStop.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection2(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);

    boolean playerReady;

    private static final String EXTRA_TRACK_INDEX = "dalneNia.bangladesh.extra.TRACK_INDEX";

    /**
     * Every intent built here puts 0 in this extra.
     */
    private static final String EXTRA_PLAYER_TYPE = "dalneNia.bangladesh.extra.PLAYER_TYPE";

    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * pauseProgressDisplay starts this ticker when playback pauses; showCurrentTime and onDestroy
     * stop it.
     */
    ProgressTicker progressTimer = new ProgressTicker(new ProgressCallback(this));

    /**
     * updateSeekBar posts this on the seek bar one second ahead while the service is playing.
     */
    Runnable progressRunnable = new ProgressRunnable(this);

// onActivityResult()

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

// onBackPressed()

    @Override
    public void onBackPressed() {
        ActivityHooks.notifyBackPressed(this);
        super.onBackPressed();
    }

// onClick()

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this activity's playlist and starts at its current index,
                // or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.setStartPosition(0);
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio50863");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When this playlist is the one playing, the service moves to the previous or next
                // track. Otherwise only the local current index moves and the list redraws, and
                // nothing starts playing.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(TrackAdvance.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

// onContextItemSelected()

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // onCreateContextMenu stores the list position as each entry's item id and the action as
        // its group id. The playlist index is listOffset plus that position, so row 4 gives index
        // 4.
        boolean result = false;
        final int selectedItemId = item.getItemId();
        final int selectedItemIndex = listOffset + selectedItemId;
        if (selectedItemId != -1) {
            switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    setAsRingtone(selectedItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    setAsRingtone(selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    setAsRingtone(selectedItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem rxItem = playlist.getItem(selectedItemIndex);
                        if (rxItem != null) {
                            String txText = buildTrackLabel(rxItem);
                            // An item without title or URI gives an empty label, so the app name
                            // is shared instead.
                            if (txText.length() == 0) {
                                txText = getString(R.string.listening_to, MenuHelper.getAppName(this, themeIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, txText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem rxItem = playlist.getItem(selectedItemIndex);
                    if (rxItem != null) {
                        rxItem.getTrackType().isLiveStream();
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // fetch for pendingItem.
                        pendingItem = rxItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem rxItem = playlist.getItem(selectedItemIndex);
                    // Downloads apply only to downloadable items that are not live streams. Group
                    // 11 asks for autoplay and group 12 does not.
                    if ((rxItem != null) && (rxItem.isDownloadable()) && (!rxItem.getTrackType().isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(rxItem.getUri(), false, true);
                        } else {
                            Intent intent = new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", rxItem.getUri());
                            intent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        Analytics.trackEvent("Audio", "Play", "Audio50863");
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem rxItem = playlist.getItem(selectedItemIndex);
                    if ((rxItem != null) && (rxItem.isDownloadable()) && (!rxItem.getTrackType().isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(rxItem.getUri(), false, false);
                        } else {
                            Intent intent = new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", rxItem.getUri());
                            intent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem rxItem = playlist.getItem(selectedItemIndex);
                    if (rxItem != null) {
                        audioCacheService.cancelDownload(rxItem.getUri());
                    }
                }
                break;
            case 14:
                playTrack(selectedItemIndex);
                Analytics.trackEvent("Audio", "Play", "Audio50863");
                break;
            case 15:
                playTrack(selectedItemIndex);
                Analytics.trackEvent("Audio", "Play", "Audio50863");
                break;
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    // Pause and stop act only when the chosen row is the service's current track
                    // of this same playlist. The start position is reset and resume is disabled
                    // first.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex)) {
                        audioService.setStartPosition(0);
                        audioService.setResumeEnabled(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex)) {
                        audioService.setStartPosition(0);
                        audioService.setResumeEnabled(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed;
                    // Resetting the saved position clears the service's resume position for the
                    // current track and the cache's progress for the item. The list redraws only
                    // when one of these was changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex)) {
                        audioService.setStartPosition(0);
                        audioService.setResumeEnabled(false);
                        audioService.setResumePosition(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(selectedItemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUriAt(selectedItemIndex), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem rxItem = playlist.getItem(selectedItemIndex);
                    if (rxItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(rxItem.getUri());
                        } else {
                            Intent intent = new Intent("dalneNia.bangladesh.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", rxItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            // Every handled group returns true, even when its guards let nothing happen.
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

// onCreate()

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // inflate the stub music_controls view
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps its own layout id instead of taking the stub's.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) view.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        trackTitle.setTextColor(Color.parseColor("#5e5e5e"));
                    } catch (IllegalArgumentException iae) {
                        // keep the default text colour
                    }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        View shuffle = findViewById(R.id.indicator_shuffle_box);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        View repeat = findViewById(R.id.indicator_repeat_box);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        Analytics.initialize(this);

        if (themeIndex == -1) {
            themeIndex = MenuHelper.resolveDefaultIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.configureActionBar(actionBar, false, actionBarIcons.shouldUseHomeAsUp(this, "button_grid"));
            MenuHelper.applyDefaultActivity(this, actionBar, themeIndex);
        }

        ListView listView = getListView();

        // Registering the list makes long presses call onCreateContextMenu with an
        // AdapterContextMenuInfo.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);

        if (backgroundImage != null) {
            ImageLoader2.loadImage(backgroundImage, getResources(), R.drawable.audio50863_background_image);
        }

        // Restored values are applied before the playlist decision below, because showingTrackInfo
        // and pendingItem feed updateIfStale.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsSyncWithService = false;
        // While the manager is idle, the playlist comes either from the saved file (expandable) or
        // straight from resource arrays. While it is busy, its result arrives later by broadcast.
        if (!Audio50863_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio50863_track_types, R.array.Audio50863_track_files);
            // With no open info dialog and no pending item the load passes INTERVAL_DAY as the
            // maximum age, and otherwise it passes 0.
            boolean updateIfStale = ((!showingTrackInfo) && (pendingItem == null));
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(updateIfStale ? AlarmManager.INTERVAL_DAY : 0);
            } else {
                // Built synchronously from the fixed path, the four resource arrays and the stored
                // modes, with the class name as owner, and then shown at once.
                playlist = new PlaylistExpander(this).setPath("Audio50863/playlist_201219_215647_50863")
                        .setTracks(this, R.array.Audio50863_track_files, R.array.Audio50863_track_titles,
                        R.array.Audio50863_track_descriptions, R.array.Audio50863_track_types)
                        .setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
                refreshList(listView);
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the values
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio50863_track_types, R.array.Audio50863_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio50863_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.attachRootView(this, (LinearLayout) findViewById(R.id.contentLayout));

        ActivityThemer.applyTheme(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

// onCreateContextMenu()

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo viewInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Only the first five groups are added here, each with the list position as its item id.
        // When the index is invalid, no entries are added.
        int itemIndex = viewInfo.position + listOffset;
        if ((playlist != null) && (playlist.isValidIndex(itemIndex))) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, viewInfo.position, 0, getString(R.string.audio_context_menu_track_info));
            } else {
                menu.setHeaderTitle(getString(R.string.audio_context_menu_title));
            }
            // The ringtone entry also needs a phone, which mirrors the check in setAsRingtone.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, viewInfo.position, 0, getString(R.string.audio_context_menu_ringtone));
            }
            if (notificationEnabled) {
                menu.add(2, viewInfo.position, 0, getString(R.string.audio_context_menu_notification_sound));
            }
            if (alarmEnabled) {
                menu.add(3, viewInfo.position, 0, getString(R.string.audio_context_menu_alarm_sound));
            }
            if (shareEnabled) {
                menu.add(4, viewInfo.position, 0, getString(R.string.audio_context_menu_share));
            }
        }
    }

// onCreateDialog()

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Managed dialogs are created once per id and reused; onPrepareDialog fills them each time
        // they are shown.
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (dialogId) {
            case DIALOG_PROGRESS:
                dialog = DialogFactory.createDialog(this);
                break;
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.track_info_dialog_title))
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogOkListener(this))
                    .setOnCancelListener(new DialogCancelListener(this))
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = (Dialog) progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

// onCreateOptionsMenu()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The provider's a(...) is called first with the history file name and then with
                // the share intent. That intent is built once when the menu is created, so its
                // text reflects the track at that moment, while the share menu action builds a
                // fresh one.
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.a("share_history.xml");
                    shareActionProvider.a(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        MenuHelper.inflateMenuItems(inflater, menu);
        // A showRefreshProgress call made before the menu existed is honoured here through
        // startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else { // remove the refresh menu item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

// onDestroy()

    @Override
    protected void onDestroy() {
        ActivityHooks.notifyDestroy(this);
        super.onDestroy();
        // The ticker is stopped and the fetch task cancelled with interruption, so neither calls
        // back into a destroyed activity's views.
        progressTimer.stop();
        AudioService service = audioService;
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null) {
            // Dropping the drawable and the background releases the loaded background image
            // together with the screen.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

// onListItemClick()

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // With listOffset at 0, the index equals the position, and negative indexes are ignored.
        int itemIndex = position + listOffset;
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            Analytics.trackEvent("Audio", "Play", "Audio50863");
        }
        super.onListItemClick(l, v, position, id);
    }

// onOptionsItemSelected()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave result false, so they are also passed on to
        // MenuHelper.handleMenuItem and super.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll position and state are saved before expansion replaces the list.
                savePlaybackState();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio50863");
                Analytics.trackEvent("Audio", "Refresh", null);
                result = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat options leave result false and fall through to
                // MenuHelper and super.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                    // The list jumps only when this playlist isSameAs the service's and has a
                    // current index: index 7 with offset 0 selects row 7. In every other case a
                    // no_current_track toast is shown.
                    if (service != null && playlist.isSameAs(service.getPlaylist()) && playlist.getCurrentIndex() != -1) {
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        result = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                break;
        }
        // The short-circuit consults MenuHelper only for unhandled items, and super only when
        // neither handled the item.
        if (result || MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item)) {
            result = true;
        }
        return result;
    }

// onPause()

    @Override
    protected void onPause() {
        ActivityHooks.notifyPause(this);
        super.onPause();
        // Saving on every pause gives refreshList a fresh scroll position to restore.
        savePlaybackState();
        retainingInstance = false;
    }

// onPrepareDialog()

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_SHOW_TRACK_INFO) {
            // Each optional section (artist, album, year, shoutcast, description) shows its
            // heading, divider and text only when the text is non-empty. An empty title shows
            // track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is posted to the scroll view rather than done now, so it
                            // runs on a later pass of the message loop after the text has been
                            // set.
                            scrollview.post(new ScrollRunnable(this, scrollview));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is fetched only when its URI differs from lastBad7Html, and
                // otherwise empty metadata is applied at once. Assets are read from the APK, and
                // other items are fetched by URI.
                if (item.getTrackType().isLiveStream()) {
                    if (isNewMetadata(item.getUri())) {
                        String bad7Html = item.getUri();
                        pendingItem = item;
                        LoadListener callback = new PlaybackListener(this, item);
                        AsyncTextTask task = new AsyncTextTask(callback);
                        metadataTask = task;
                        task.execute(bad7Html);
                    } else {
                        applyMetadata(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        metadataTask = task;
                        try {
                            String trackFile = item.getUri();
                            String folder = playlist.getFolder();
                            // The playlist folder is prefixed when it is non-empty: folder "f" and
                            // URI "a.mp3" open "f/a.mp3".
                            if ((folder != null) && (!"".equals(folder))) {
                                trackFile = folder + "/" + trackFile;
                            }
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed. The catch clears the task and the item and posts an
                            // error runnable.
                            AssetFileDescriptor assetFile = getAssets().openFd(trackFile);
                            task.execute(assetFile);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new InfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        String audioUri = item.getUri();
                        AsyncUrlTask task = new AsyncUrlTask(callback);
                        metadataTask = task;
                        task.execute(audioUri);
                    }
                }
            } else {
                // No pending item means there is nothing to fetch, and the handler reports that on
                // the UI thread.
                if (handler != null) {
                    handler.post(new MissingItemRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (dialogId == DIALOG_PROGRESS) {
            DialogFactory.prepareDialog(dialog);
        }
    }

// onPrepareOptionsMenu()

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked entries follow the stored modes. For
        // shuffle, SEQUENTIAL checks "off" and any other mode checks "on".
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                PlayOrder shuffleMode = getPlaylistMode();
                MenuItem menuItem = shuffleMenu.findItem((shuffleMode == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off
                                              : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    menuId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem menuItem = repeatMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

// onRestart()

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the screen re-expands after an expansion, or reloads after a save with a
        // one-day maximum age. Other statuses do nothing.
        if (playlistIsExpandable) {
            ActivityHooks.notifyRestart();
            PlaylistStatus status = Audio50863_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

// onRestoreInstanceState()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

// onResume()

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            final ListView lv = getListView();
            lv.onRestoreInstanceState(listState);
            // Clearing the state keeps later resumes from jumping the list back to it.
            listState = null;
        }
        ActivityHooks.notifyResume(this);
    }

// onRetainNonConfigurationInstance()

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

// onSaveInstanceState()

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate, except listState, which
        // onRestoreInstanceState reads. The scroll offset is saved only while the info dialog is
        // open.
        super.onSaveInstanceState(outState);
        ListView listView = getListView();
        listState = listView.onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View textView = trackInfoView.findViewById(R.id.scrollview);
            if (textView != null) {
                trackInfoScrollY = textView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

// onStart()

    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.notifyStart(this);
        MenuHelper.restoreDefaultActivity(getSupportActionBar(), themeIndex);
        streamMode = PodcastPreferences.getPlayerType(this);

        // Both flags guard the bind, so a second onStart without an onStop does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("dalneNia.bangladesh.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once, and onStop unregisters it and sets it to
        // null, so registration pairs with every start and stop.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("dalneNia.bangladesh.broadcast.STATE_CHANGED");
            intentFilter.addAction("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("dalneNia.bangladesh.broadcast.POSITION_CHANGED");
            intentFilter.addAction("dalneNia.bangladesh.broadcast.TRACK_CHANGED");
            intentFilter.addAction("dalneNia.bangladesh.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio50863$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("dalneNia.bangladesh.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio50863$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("dalneNia.bangladesh.Audio50863.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("dalneNia.bangladesh.Audio50863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("dalneNia.bangladesh.Audio50863.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("dalneNia.bangladesh.Audio50863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("dalneNia.bangladesh.Audio50863.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio50863$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the seek bar and buttons up to date with a service that is already connected.
        updateSeekBar();

        Analytics.trackScreen(this, "Audio");
    }

// onStop()

    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is still saving or expanding.
        if (playlistIsExpandable && (!Audio50863_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // bindService was called in either case, so either flag calls for an unbind. Clearing both
        // lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // drop references to acquired views
        trackTitleView = null;
        // Receivers check seekBar for null, so dropping it here is safe for later broadcasts.
        seekBar = null;
        hideRefreshProgress(); // ensure refresh indicator is not shown
        ActivityHooks.notifyStop(this);
        Analytics.endScreen(this);
    }

// onUserLeaveHint()

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

// buildShareIntent()

    private Intent buildShareIntent() {
        String text = "";
        // A prepared service supplies its now-playing text, unless that text is no_track, and adds
        // the URI of a remote item. "Song" with URI u becomes listening_to("Song") + " " + u.
        // Otherwise the playlist's current item is labelled.
        if ((audioService != null) && (audioService.isPrepared())) {
            String trackTitle = audioService.getNowPlayingText();
            if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                text = getString(R.string.listening_to, trackTitle);
            }
            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && (item.isRemote())) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            text = buildTrackLabel(playlist.getCurrentItem());
        }
        // An empty result shares the app name instead.
        if (text.length() == 0) {
            text = getString(R.string.listening_to, MenuHelper.getAppName(this, themeIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

// getPlaylistMode()

    final PlayOrder getPlaylistMode() {
        PlayOrder result = null;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            // The stored name defaults to SEQUENTIAL, so result is null only when prefs is null.
            // In that case the playlist, then the service, then SEQUENTIAL supply the mode.
            result = PlayOrder.valueOf(prefs.getString(PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlayOrder();
            } else if (audioService != null) {
                result = audioService.getPlayOrder();
            } else {
                result = PlayOrder.SEQUENTIAL;
            }
        }
        return result;
    }

// getRepeatMode()

    final RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            // Same scheme as getPlaylistMode, with OFF as both the stored default and the last
            // fallback.
            result = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getRepeatMode();
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

// expandPlaylist()

    final void expandPlaylist() {
        Intent intent = new Intent("dalneNia.bangladesh.Audio50863.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio50863_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        // The playlist is built without tracks and registered as the manager's current playlist
        // before the service starts. The manager fills it from the resource ids in the intent,
        // saves it, and broadcasts PLAYLIST_EXPANDED.
        Playlist expandingPlaylist = expander.setPath("Audio50863/playlist_201219_215647_50863")
                .setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        if (expandingPlaylist != null) {
            Audio50863_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio50863_track_files);
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio50863_track_titles);
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio50863_track_descriptions);
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio50863_track_types);
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Audio50863_playlist.json");
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            // When building fails, the list is refreshed with whatever playlist the activity
            // already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

// setTrackTitle()

    final void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and receiver
        // comparisons see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

// setCurrentTime()

    final void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

// isPlayingPlaylist()

    final boolean isPlayingPlaylist() {
        // Returns false when either the service or the playlist is null, and otherwise asks
        // whether the two playlists are the same feed.
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

// isPhoneAvailable()

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
        // without telephony, returns false.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

// savePlaybackState()

    private void savePlaybackState() {
        final ListView listView = getListView();
        int currentList = listView.getFirstVisiblePosition();
        final View firstRow = listView.getChildAt(0);
        // The first row's top is negative when that row is partly scrolled off: row 12 scrolled up
        // 30 px stores listIndex 12 and listTop -30.
        final int currentY = (firstRow != null) ? firstRow.getTop() : 0;
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", currentList);
                edit.putInt("listTop", currentY);
                if (playlist != null) {
                    edit.putString("playerState", playlist.getPlayerState().name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

// showRefreshProgress()

    private void showRefreshProgress() {
        // Without a menu item yet, the request is remembered and onCreateOptionsMenu shows the
        // progress later.
        if (refreshMenuItem != null) { // show indeterminate progress indicator
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

// hideRefreshProgress()

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // The pending request is cleared too, so a later menu creation does not show a spinner
        // again.
        startProgressWhenReady = false;
    }

// updateSeekBar()

    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service plays this playlist. When the service
            // is prepared, the max is the duration and the progress is the position, and -1 from
            // either shows as 0:00. The listener is replaced on every call.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // re-acquire track title view from layout
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.formatTime(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.formatTime(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next refresh is scheduled only while playing; a paused or stopped
                        // service leaves the bar still.
                        seekBar.postDelayed(progressRunnable, /* interval */ 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

// savePlaylist()

    final void savePlaylist() {
        final Intent intent = new Intent("dalneNia.bangladesh.Audio50863.PlaylistManager.action.SAVE", null, this,
                Audio50863_PlaylistManager.class);
        intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Audio50863_playlist.json");
        // The manager saves whatever is registered as its current playlist, so this one is
        // registered before the SAVE intent starts.
        Audio50863_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

// storeTrackInfo()

    void storeTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Only the exact object returned by StreamMetadata.empty() counts as no metadata, because
        // != compares references. With metadata, the title becomes the item title, a blank line
        // and the song title, and the shoutcast text lists online status, listeners, peak, max and
        // bitrate, one per line.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackTitle = item.getTitle() + property + property + metadata.getSongTitle();
            } else {
                trackTitle = item.getTitle();
            }
            trackShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
                    .append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners()))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.getMaxListeners()))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            trackTitle = item.getTitle();
            trackShoutcast = "";
        }
        // Artist, album and year are always cleared, whatever the metadata holds.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.getDescription();
    }

// isCachedFile()

    boolean isCachedFile(String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the path
        // that service gives for that URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

// syncServicePlaylist()

    void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping the service's current track and player
        // state. When the service's playlist is another feed, the method returns early and the
        // service keeps its own playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.equals(playlist)) {
                    // only carry the current track over from the same feed
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only while it still points at the
                    // service's current item. Otherwise that item is looked up in the new
                    // playlist, first as an item and then by URI, for example index -1 with the
                    // item found at 5 gives 5.
                    if (trackIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(trackItem.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.setStartPosition(0);
        }
    }

// showCurrentTime()

    void showCurrentTime() {
        // Needs the current-time view that setCurrentTime looks up, and does nothing before that
        // view is found.
        if (progressTimer != null && currentTimeView != null) {
            progressTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

// resetSeekBar()

    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

// pauseProgressDisplay()

    void pauseProgressDisplay() {
        if (progressTimer != null) {
            progressTimer.start();
        }
    }

// updateIndicators()

    void updateIndicators() {
        // Both icons are redrawn from the stored preferences, not from the playlist object.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }
}
