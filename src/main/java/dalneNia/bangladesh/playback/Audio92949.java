/*
 * Shows one playlist as a list with transport controls and keeps it in step with the copy held by
 * the bound AudioService. onStart binds the service and registers three broadcast receivers, and
 * onStop undoes both. The receivers turn playback and playlist-manager broadcasts into UI updates.
 * The playlist is either built at once from resource arrays or requested from
 * Audio92949_PlaylistManager, whose static current playlist is read back when a LOAD or EXPAND
 * result arrives. Shuffle and repeat are reread from shared preferences on each use. Track info is
 * fetched when the progress dialog is prepared and is applied through a handler post.
 */
package dalneNia.bangladesh.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

/**
 * List screen for one fixed playlist. It binds AudioService for playback and uses the playlist
 * manager service to load, build and save "Audio92949_playlist.json". The shuffle and repeat
 * choices are kept in the "dalneNia.bangladesh.AudioActivity" preferences.
 */
public class Audio92949 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Keys inside the "dalneNia.bangladesh.AudioActivity" preferences file. Each stored value is
     * an enum constant name read back with valueOf, so it must match a PlayOrder or RepeatMode
     * name exactly or the read throws.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs. DIALOG_PROGRESS is shown first and preparing it starts the
     * metadata fetch. DIALOG_TRACK_INFO displays the collected fields. DIALOG_COMMON is built and
     * prepared by DialogFactory.
     */
    private static final int DIALOG_COMMON = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group to pick the action,
     * while the item id of each entry carries the list row position rather than the playlist
     * index.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_PLAY_FROM_CACHE = 11;
    private static final int GROUP_ID_DOWNLOAD_TO_CACHE = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PLAY_FROM_NETWORK = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_DELETE = 18;
    private static final int GROUP_ID_DELETE_FROM_CACHE = 19;

    private static boolean sFirstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this screen. onCreate asks it whether
     * the action bar's home button should act as up.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    /**
     * The activity's own copy of the playlist, null until it is built or loaded. The receivers
     * replace it wholesale. isPlayingThisPlaylist compares it with the service's copy by
     * isSamePlaylist rather than by reference.
     */
    Playlist playlist;
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    boolean blinkVisible = false;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 means not yet resolved. onCreate replaces it with MenuHelper's default index, and the
     * value is then passed to the action-bar and app-name helpers.
     */
    int themeId = -1;
    /**
     * Carries the ListView state from onRestoreInstanceState to onResume, which applies it once
     * and clears it so a later resume doesn't jump back.
     */
    private Parcelable listState;
    /**
     * True when refresh progress was requested before the options menu existed.
     * onCreateOptionsMenu applies it, and it survives recreation through the saved bundle.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It is set only for playlists that can be
     * expanded.
     */
    private boolean needRefreshAction;
    private Toast toast = null;
    /**
     * Gates whether onPrepareDialog fills the track info views. It is saved and restored together
     * with the trackInfo fields below, so their text survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is requested or being fetched. A non-null value at save time is stored under
     * GettingTrackInfo and marks the info as pending in onCreate. postTrackInfo and the asset
     * error path clear it.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the track info text, defaulting to 0. onSaveInstanceState captures it only
     * while the dialog is showing.
     */
    int trackInfoScrollY;

    // The last bad HTML response when attempting to get metadata.
    volatile String lastBadHtml;

    private View trackInfoView;
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. The Stopped
     * handling compares it with the no_track string, and it is saved as StatusText.
     */
    String statusText;

    /**
     * onStop unbinds when either flag is set, which covers both an established and an in-flight
     * binding. onStart binds only when both are false; playTrack binds whenever serviceConnected
     * is false.
     */
    boolean serviceConnected = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context-menu actions. Each is checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the playlist comes from the manager service (load, expand, save) instead of being
     * built at once. It decides whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    private boolean shareMenuEnabled = true;

    /**
     * The refresh action item. It is null before the options menu is built and when the refresh
     * item was removed. Progress is shown in it by swapping its action view.
     */
    private MenuItem refreshMenuItem;

    private ImageView backgroundImage;

    /**
     * Null until the service connection supplies it, and null again after onDestroy.
     */
    AudioService audioService;
    /**
     * When the cache service is bound it is called directly. Otherwise the cache actions fall back
     * to starting AudioCacheService with an intent.
     */
    AudioCacheService cacheService;
    boolean cacheServiceBound;

    /**
     * Offset between list row positions and playlist indices: row = index - listOffset. With an
     * offset of 2, tapping row 3 plays index 5, and jumping to index 7 selects row 5.
     */
    private int listOffset;
    ExpandTask playlistOperation;
    private AudioLoadTask loadTask;

    private ServiceConnection audioConnection = new LegacyPlaybackServiceConnection(this);

    private ServiceConnection cacheConnection =
        new LegacyCacheServiceConnection(this);

    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted by postTrackInfo and by the asset error path therefore run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the title, seek bar, time labels and play/pause buttons from the audio service
     * broadcasts registered in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        final Audio92949 activity;

        public AudioServiceReceiver(Audio92949 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // We are only interested in broadcasts for the active playlist.
            if (!activity.isPlayingThisPlaylist()) {
                return;
            }

            if ("dalneNia.bangladesh.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("dalneNia.bangladesh.extra.STATE");
                intent.getIntExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlayerState constant, since
                // Enum.valueOf throws for a null or unknown name.
                switch (PlayerState.valueOf(stateValue)) {
                // A new track is starting. The position display is reset to zero before any
                // POSITION_CHANGED broadcast for it arrives, and the pause button is shown.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.stopPositionBlinking();

                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeCurrent("0:00");
                    break;
                // Stopped rewinds the bar, shows the play button and ends any blinking before the
                // title is handled.
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopPositionBlinking();

                    // Clear the title once stopped, unless it already says there is no track.
                    if ((activity.statusText != null)
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                // updateSeekBar rereads duration and position from the service and schedules the
                // progress runnable while playing.
                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.stopPositionBlinking();
                    break;
                // Paused shows the play button and makes the current time blink until another
                // state arrives.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startPositionBlinking();
                    break;
                default:
                    break;
                }

                // Rows are redrawn after every state change so the list reflects the new player
                // state.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("dalneNia.bangladesh.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the bar's maximum, which updateSeekBar
                // takes from getDuration. The same value is formatted for the time label.
                if (activity.seekBar != null) {
                    int position = intent.
                            getIntExtra("dalneNia.bangladesh.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent(TimeFormatter.formatTime(position));
                }
            } else if ("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent
                        .getStringExtra("dalneNia.bangladesh.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. Otherwise a stopped player
                // keeps its title blank, unless the current title already reads no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = activity.getString(R.string.no_track);
                } else {
                    // Keep the title cleared while stopped.
                    if ((activity.audioService != null)
                            && (activity.audioService.getState() == PlayerState.Stopped)
                            && (activity.statusText != null)
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                activity.setTrackTitle(text);
            } else if (!"dalneNia.bangladesh.broadcast.TRACK_CHANGED".equals(action)
                    && "dalneNia.bangladesh.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch. TRACK_CHANGED, though registered in onStart,
                // matches none of the branches and is ignored, as is an ERROR without a message.
                String message = intent.getStringExtra("dalneNia.bangladesh.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Reacts to the playlist manager. It applies a loaded or expanded playlist, requests an
     * expansion when nothing could be loaded, and hides the progress indicator when expansion
     * ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        final Audio92949 activity;

        public PlaylistManagerReceiver(Audio92949 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("dalneNia.bangladesh.Audio92949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service has no playlist or already uses this one.
                boolean serviceUsesPlaylist =
                    (activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null)
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
                // The service check above and these two modes are taken before activity.playlist
                // is replaced. The check therefore refers to the old copy, and the modes are the
                // user's stored choices rather than those of the loaded playlist.
                RepeatMode prevRepeatMode = activity.getRepeatMode();
                PlayOrder prevPlaylistMode = activity.getPlaylistMode();
                // The manager hands the result over through a static slot, not in the intent. A
                // null result leaves the current playlist and views untouched.
                Playlist loadedPlaylist = Audio92949_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;

                    activity.playlist.setRepeatMode(prevRepeatMode);
                    activity.playlist.setPlayOrder(prevPlaylistMode);

                    // activity.playlist already points at the loaded copy here.
                    // updateServicePlaylist may leave the service alone when it plays another
                    // playlist. The explicit setPlaylist below repeats the handover only when the
                    // service had no playlist or was using the old copy.
                    activity.updateServicePlaylist(activity.playlist);

                    activity.updateListView(activity.getListView());
                    activity.updateIndicators();

                    // Persist the playlist, so that it can be loaded again quickly.
                    activity.savePlaylist();
                    if (serviceUsesPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.setStartPosition(0);
                    }
                    activity.updateSeekBar();

                    // A paused player of this playlist restarts the blinking time display after
                    // the reload.
                    if ((activity.audioService != null) && activity.isPlayingThisPlaylist()
                            && (activity.audioService.getState() == PlayerState.Paused)) {
                        activity.startPositionBlinking();
                    }
                }
            } else if ("dalneNia.bangladesh.Audio92949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was loaded, so an expansion is requested instead, and its
                // result arrives as PLAYLIST_EXPANDED.
                activity.expandPlaylist();
            } else if ("dalneNia.bangladesh.Audio92949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, since expandPlaylist asks the
                // manager to save after expanding. The progress indicator is hidden even when no
                // playlist came back.
                boolean serviceUsesPlaylist =
                    (activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null)
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
                RepeatMode prevRepeatMode = activity.getRepeatMode();
                PlayOrder prevPlaylistMode = activity.getPlaylistMode();
                Playlist loadedPlaylist = Audio92949_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;

                    activity.playlist.setRepeatMode(prevRepeatMode);
                    activity.playlist.setPlayOrder(prevPlaylistMode);

                    activity.updateServicePlaylist(activity.playlist);

                    activity.updateListView(activity.getListView());
                    activity.updateIndicators();

                    if (serviceUsesPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.setStartPosition(0);
                    }
                }

                activity.hideExpandingProgress();
            } else if (!"dalneNia.bangladesh.Audio92949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "dalneNia.bangladesh.Audio92949.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, and PLAYLIST_SAVED needs no action. Of the
                // statuses, only ERROR_EXPANDING hides the progress indicator. The status extra
                // must be a PlaylistStatus constant name.
                String statusValue = intent.getStringExtra(
                        "dalneNia.bangladesh.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            activity.hideExpandingProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered so the ringtone service's result broadcasts have a receiver while the screen is
     * started. Both results leave the UI unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        final Audio92949 activity;

        public SetRingtoneReceiver(Audio92949 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("dalneNia.bangladesh.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // The task that is fetching the track info.
    AsyncTrackTask trackInfoTask;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the layout and controls and restores saved state. It then decides where the
        // playlist comes from: an async load for expandable playlists, a synchronous build
        // otherwise, or nothing new when the manager is already loading.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Show the music controls.
        ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls come from a ViewStub. View.NO_ID makes the inflated root keep the id given
        // in its own layout instead of being renamed.
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View v = musicControlStub.inflate();
            if (v == null) {
                musicControlStub.setVisibility(View.GONE);
            } else {
                // Set the color.
                TextView titleText = (TextView)v.findViewById(R.id.track_title);
                if (titleText != null) {
                    try {
                        // A color string that fails to parse is ignored and leaves the layout's
                        // text color.
                        titleText.setTextColor(Color.parseColor("#454545"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // The button fields are filled lazily here and in updatePlayPauseButtons, so whichever
        // runs first does the lookup.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Every clickable control routes to onClick, which tells them apart by view id.
        View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        View repeatButton = findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Analytics.
        Analytics.initialize(this);

        if (themeId == -1) {
            themeId = MenuHelper.resolveDefaultIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.configureActionBar(actionBar, false,
                    homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            MenuHelper.applyDefaultActivity(this, actionBar, themeId);
        }

        ListView lv = getListView();
        // Long-pressing a row now builds its menu in onCreateContextMenu.
        registerForContextMenu(lv);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader2.loadImage(backgroundImage, getResources(),
                    R.drawable.audio92949_background_image);
        }

        // Need to restore state here for screen orientation change.
        boolean trackInfoPending;
        // The track info fields and flags come back from the keys written by onSaveInstanceState.
        // A missing key yields null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String foo = "got mLastBad7Html: " + lastBadHtml;

            // trackInfoItem is non-null if track info was being fetched
            // when the state was saved.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Info counts as pending when a fetch was in flight at save time or the dialog was
            // open. Either case sets the playlist reload age below to 0.
            trackInfoPending = (trackInfoItem != null) ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reconnects and broadcasts new
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Cleared so updateListView won't start a track during this creation.
        needsPlaylistRefresh = false;

        // When the manager is idle, expandable playlists are requested asynchronously and the
        // others are built here. When it is loading, only the flags are recomputed, and the
        // receivers pick up the result.
        if (!Audio92949_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio92949_track_types, R.array.Audio92949_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload the playlist only if it is older than a day, unless
                // track info is being shown.
                long maxAgeMilliSecs = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                // The maximum age is normally 86400000 ms, that is 24 × 60 × 60 × 1000, or one
                // day. It is 0 when track info is showing or pending.
                loadPlaylistIfStale(maxAgeMilliSecs);
            } else {
                // Build the playlist synchronously.
                playlist = new PlaylistExpander(this)
                        .setPath("Audio92949/playlist_201219_215647_92949")
                        .setTracks(
                        this,
                        R.array.Audio92949_track_files,
                        R.array.Audio92949_track_titles,
                        R.array.Audio92949_track_descriptions,
                        R.array.Audio92949_track_types)
                        .setBuildMode(PlaylistBuildMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName()).build();
                // The synchronous build above uses the four track resource arrays plus the current
                // shuffle and repeat choices, so the list is filled at once without waiting for a
                // broadcast.
                updateListView(lv);
            }
        } else {
            // Without a saved bundle the flags are recomputed; with one they were already restored
            // above. A running expansion is shown as progress, which stays deferred until the menu
            // exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio92949_track_types, R.array.Audio92949_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio92949_PlaylistManager.isExpanding(this)) {
                // Show the progress indicator while expanding.
                showExpandingProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.attachRootView(this, (LinearLayout)findViewById(R.id.contentLayout));

        ActivityThemer.applyTheme(this);

        // Find out our initial rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // When no display is returned, rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Sends a LOAD request for Audio92949_playlist.json with the given maximum age. Nothing is
     * returned here; the outcome is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMilliSecs) {
        // Ask the playlist manager to load the saved playlist unless it is
        // older than the given age.
        Intent msg = new Intent("dalneNia.bangladesh.Audio92949.PlaylistManager.action.LOAD", null,
                this, Audio92949_PlaylistManager.class);
        msg.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Audio92949_playlist.json");
        msg.putExtra("dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(msg);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the scroll position saved by savePlaylistState and, when needsPlaylistRefresh is
     * set, may start playback.
     */
    void updateListView(ListView lv) {
        if (lv == null) {
            return;
        }

        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist,
                    R.layout.audio_list_row_audio92949));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // listIndex and listTop default to 0, so the list starts at the top when nothing was
        // saved.
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            int listTop = settings.getInt("listTop", 0);
            getListView().setSelectionFromTop(listIndex, listTop);
        }

        if (needsPlaylistRefresh
                && (playlist != null) && (audioService != null)) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // Playback from index 0 starts when the service is preparing, or when it is paused on
            // a different playlist. The flag is cleared either way, so this runs at most once per
            // request.
            if ((audioService.getState() == PlayerState.Preparing) || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            needsPlaylistRefresh = false;
        }
    }

    /**
     * Builds "title (year, artist, album) uri" from whichever parts are non-empty and wraps it in
     * the listening_to string. For title "Song", an empty year, artist "A", album "B" and no
     * shareable URI, the inner text is "Song (A, B)"; with only a year "Y" it is "Song (Y)". A
     * track without a title is described by its URI alone.
     */
    private String describeItem(AudioItem item) {
        String description;
        if (item != null) {
            description = item.getTitle();
            if ((description != null) && (description.length() > 0)) {
                String location = item.getYear();
                String artist = item.getArtist();
                String album = item.getAlbum();

                boolean hasLocation = (location != null) && location.length() > 0;
                boolean hasArtist = (artist != null) && artist.length() > 0;
                boolean hasAlbum = (album != null) && album.length() > 0;

                if (hasLocation || hasArtist || hasAlbum) {
                    description += " (";

                    if (hasLocation) {
                        description += location;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                    } else if (hasAlbum) {
                        description += album;
                    }

                    description += ")";
                }
                // The URI is appended only when the item reports it as shareable, separated from
                // the text by a space.
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getUri();
                }
            } else {
                String uri = item.getUri();
                if ((uri != null) && (uri.length() > 0)) {
                    description = item.getUri();
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }

        // An empty description stays empty rather than being wrapped, so callers can substitute
        // their own default.
        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    /**
     * The Activity creates each managed dialog once per id and calls onPrepareDialog before every
     * showing. Content is therefore filled there, and only the structure is built here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_COMMON:
            dialog = DialogFactory.createDialog(this);
            break;
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater;
            // Get the layout inflater
            inflater = LayoutInflater.from(this);

            // Inflate the view for the track info dialog
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            // trackInfoView is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new AudioDismissClickListener(this))
                    .setOnCancelListener(new AudioCancelFlagListener(this)).create();

            break;
        // An indeterminate spinner shown while metadata is fetched, with a cancel listener for the
        // user backing out.
        case DIALOG_PROGRESS:
            final ProgressDialog progressDialog =
                    new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(
                    getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                    new AudioCacheCancelListener(this));

            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * For the info dialog, each optional field shows its heading, divider and text only when its
     * value is non-empty, and hides all three otherwise. For the progress dialog, preparing it
     * starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to track_has_no_title rather than hiding the
                        // row.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll task is posted to the view's queue rather than run now,
                            // so it runs later on the UI thread, after this preparation returns.
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new AudioScrollTask(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        case DIALOG_PROGRESS:
            // There are three fetch paths. A live stream reads its URI with AsyncTextTask, an
            // asset opens a file descriptor for MetadataTask, and anything else goes to
            // AsyncUrlTask. The task is kept in trackInfoTask so onDestroy can cancel it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    // A stream whose URI equals lastBadHtml is not fetched again and gets empty
                    // metadata at once. A null URI takes the same path, since isNewBadHtml returns
                    // false for null.
                    if (isNewBadHtml(item.getUri())) {
                        trackInfoItem = item;

                        // Fetch the stream metadata in the background.
                        final AudioTrackCallback callback = new AudioTrackCallback(this, item);

                        final AsyncTextTask metadataFetchTask =
                                new AsyncTextTask(callback);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.getUri()});
                    } else {
                        // The same page failed before, so show the item without metadata.
                        postTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;

                    final AudioMetadataCallback callback = new AudioMetadataCallback(this, item);
                    if (item.isAsset()) {
                        final MetadataTask metadataTask =
                                new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        try {
                            String fileName = item.getUri();
                            // Assets are opened relative to the playlist folder. Folder "music"
                            // and file "a.mp3" give "music/a.mp3", while a null or empty folder
                            // leaves just "a.mp3".
                            String folder = playlist.getFolder();
                            String fullPath = ((folder != null) && !"".equals(folder))
                                    ? (folder + "/" + fileName) : fileName;
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            // When the asset can't be opened, the pending state is dropped and the
                            // error report is posted so it runs after this method returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AudioAssetErrorTask(this, item));
                            }
                        }
                    } else {
                        final AsyncUrlTask urlTask =
                                new AsyncUrlTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so a toast is posted and an analytics
                // event records the case.
                if (handler != null) {
                    handler.post(new AudioTrackInfoToastTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }

            break;
        case DIALOG_COMMON:
            DialogFactory.prepareDialog(dialog);
            break;
        default:
            break;
        }
    }

    /**
     * Builds the menu: the share item gets its provider set up with the share intent, the shared
     * MenuHelper items are added, and the refresh item is kept or removed according to
     * needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
                        .getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.a("share_history.xml");

                    // The intent is built once here, so the shared text reflects what is playing
                    // when the menu is created.
                    Intent shareIntent = createShareIntent();
                    shareActionProvider.a(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        MenuHelper.inflateMenuItems(inflater, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request that arrived before the menu existed is applied now that
            // refreshMenuItem is known.
            if (progressPending) {
                // Start the progress indicator that was requested before the menu existed.
                showExpandingProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running info fetch, stops the blinking ticker, drops the service reference and
     * releases the background drawables. Unbinding and receiver removal happen earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.notifyDestroy(this);

        super.onDestroy();

        final AudioService svc = audioService;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        if (positionUpdater != null) {
            positionUpdater.stop();
        }

        this.audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Rows map to playlist indices by adding listOffset, and a negative result is skipped.
        int pos = position + listOffset;
        if (pos >= 0) {
            playTrack(pos);

            Analytics.trackEvent("Audio", "Play", "Audio92949");
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles stop, refresh, share, shuffle, repeat and jump-to-current. Anything not marked
     * handled goes to MenuHelper and then to the superclass. The shuffle entries don't set
     * handled, so they also reach MenuHelper.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService
                        .getClass()));
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding, so updateListView can restore it when
            // the new playlist arrives.
            savePlaylistState();
            expandPlaylist();

            Analytics.trackEvent("Audio", "Refresh", "Audio92949");
            Analytics.trackEvent("Audio", "Refresh", null);
            handled = true;
            break;
        case R.id.share:
            Intent intent = createShareIntent();
            startActivity(intent);
            handled = true;

            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlayOrder.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                final AudioService svc = audioService;
                // Jumping needs the service to be on this same playlist (isSameAs) with a current
                // index. Otherwise the toast below reports that there is no current track.
                if (svc != null && playlist.isSameAs(svc.getPlaylist()) && playlist.getCurrentIndex() != -1) {
                    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                    handled = true;
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }

        if (!handled && MenuHelper.handleMenuItem(this, item)) {
            handled = true;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each entry's item id is the row position, and its group picks the action. Entries are added
     * only when the row maps to a valid playlist index, and the ringtone entry only on devices
     * with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int pos;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        pos = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(pos)) {
            final AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Track info is offered only when the item exists; otherwise the header falls back
                // to a generic title.
                menu.add(GROUP_ID_TRACK_INFO, info.position,
                        android.view.Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhone()) {
                // Ringtones are only offered on devices with telephony.
                menu.add(GROUP_ID_RINGTONE, info.position, android.view.Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_ID_NOTIFICATION, info.position,
                        android.view.Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ID_ALARM, info.position, android.view.Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_ID_SHARE, info.position, android.view.Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Turns the row position in the item id back into a playlist index by adding listOffset, so id
     * 4 with an offset of 2 is index 6. An id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int playlistIndex = listOffset + itemIndex;
            switch (item.getGroupId()) {
                case GROUP_ID_RINGTONE:
                    if (ringtoneEnabled) {
                        setRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case GROUP_ID_NOTIFICATION:
                    if (notificationEnabled) {
                        setRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case GROUP_ID_ALARM:
                    if (alarmEnabled) {
                        setRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case GROUP_ID_SHARE:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(playlistIndex);
                            if (shareItem != null) {
                                String description = describeItem(shareItem);
                                // An item with nothing to describe is shared as listening to the
                                // app name.
                                if (description.length() == 0) {
                                    String defaultBody = MenuHelper.getAppName(this, this.themeId);
                                    description = getString(R.string.listening_to, defaultBody);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case GROUP_ID_TRACK_INFO: {
                    if (playlist != null) {
                        final AudioItem infoItem = playlist.getItem(playlistIndex);
                        if (infoItem != null) {
                            infoItem.getTrackType().isLiveStream();
                            // trackInfoItem must be set before showDialog, since preparing the
                            // progress dialog reads it to choose the fetch.
                            this.trackInfoItem = infoItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                // Cache play and download apply only to downloadable, non-live items. The bound
                // cache service is called directly; otherwise AudioCacheService is started with
                // the URI and the AUTOPLAY flag.
                case GROUP_ID_PLAY_FROM_CACHE: {
                    if (playlist != null) {
                        final AudioItem cacheItem = playlist.getItem(playlistIndex);
                        if (cacheItem != null && cacheItem.isDownloadable()
                                && !cacheItem.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.getUri(), false, true);
                            } else {
                                final Intent intent = new Intent(
                                        "dalneNia.bangladesh.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", cacheItem.getUri());
                                intent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            Analytics.trackEvent("Audio", "Play", "Audio92949");
                        }
                    }
                    break;
                }
                case GROUP_ID_DOWNLOAD_TO_CACHE: {
                    if (playlist != null) {
                        final AudioItem cacheItem = playlist.getItem(playlistIndex);
                        if (cacheItem != null && cacheItem.isDownloadable()
                                && !cacheItem.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.getUri(), false, false);
                            } else {
                                final Intent intent = new Intent(
                                        "dalneNia.bangladesh.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", cacheItem.getUri());
                                intent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case GROUP_ID_CANCEL_DOWNLOAD: {
                    // Cancelling needs a bound cache service, and there is no intent fallback
                    // here.
                    if (playlist != null && cacheService != null) {
                        final AudioItem cacheItem = playlist.getItem(playlistIndex);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.getUri());
                        }
                    }
                    break;
                }
                case GROUP_ID_PLAY: {
                    playTrack(playlistIndex);
                    Analytics.trackEvent("Audio", "Play", "Audio92949");
                    break;
                }
                case GROUP_ID_PLAY_FROM_NETWORK: {
                    playTrack(playlistIndex);
                    Analytics.trackEvent("Audio", "Play", "Audio92949");
                    break;
                }
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is using. The start position is zeroed and resume is disabled before
                // the request is sent.
                case GROUP_ID_PAUSE: {
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(playlistIndex)) {
                        audioService.setStartPosition(0);
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                }
                case GROUP_ID_STOP: {
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(playlistIndex)) {
                        audioService.setStartPosition(0);
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                }
                case GROUP_ID_DELETE: {
                    // A playing track is stopped before its cached copy is removed. A track that
                    // is not playing is removed only when the cache service is bound. The list is
                    // redrawn after a removal.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(playlistIndex);

                        boolean removed;
                        if (isPlayingTrack) {
                            audioService.setStartPosition(0);
                            audioService.setResumeEnabled(false);

                            // Stop playing it so it can be deleted.
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                            if (cacheService != null) {
                                cacheService.removeTrack(playlist.getUriAt(playlistIndex), 0);
                            }

                            removed = true;
                        } else if (cacheService != null) {
                            cacheService.removeTrack(playlist.getUriAt(playlistIndex), 0);
                            removed = true;
                        } else {
                            removed = false;
                        }

                        if (removed) {
                            BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case GROUP_ID_DELETE_FROM_CACHE: {
                    if (playlist != null) {
                        final AudioItem deleteItem = playlist.getItem(playlistIndex);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(deleteItem.getUri());
                            } else {
                                final Intent intent = new Intent(
                                        "dalneNia.bangladesh.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", deleteItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups return the superclass result directly, skipping the handled flag
                // below.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Gives the user-facing name of a RingtoneManager type for error messages. Any other type
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for ringtones. Each failure shows a toast and stops. SetRingtoneService is
     * then started with the item, the folder and the type.
     */
    private void setRingtone(final int playlistIndex, final int ringtoneType) {
        // The track is copied to external storage, so it must be mounted.
        final String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            final String typeName = getTypeLabel(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem shareItem = null;
        if (playlist.isValidIndex(playlistIndex)) {
            shareItem = playlist.getItem(playlistIndex);
        }
        if (shareItem != null) {
            if (shareItem.getTrackType().isLiveStream()) {
                // Tell the user why this isn't allowed:
                Toast.makeText(this,
                       getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                       Toast.LENGTH_LONG).show();
                return;
            }

            // A ringtone can't be set on a device without telephony.
            if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
                return;
            }

            // Set the ringtone in a service
            // in case it takes a long time to copy.
            final Intent msg = new Intent(this, SetRingtoneService.class);
            msg.putExtra("dalneNia.bangladesh.SetRingtoneService.AUDIO_ITEM", shareItem);
            msg.putExtra("dalneNia.bangladesh.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            msg.putExtra("dalneNia.bangladesh.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(msg);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no telephony.
     */
    private boolean isPhone() {
        final TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Prefers what the service is playing: its now-playing text unless that is no_track, plus the
     * item's URI when shareable. Without a current service item it describes the playlist's
     * current track. With nothing at all it falls back to the app name.
     */
    private Intent createShareIntent() {
        String description = "";
        if ((audioService != null) && (audioService.getCurrentItem() != null)) {
            String title = audioService.getNowPlayingText();
            if ((title != null) && (title.length() > 0) &&
                !title.equals(getString(R.string.no_track))) {
                description = getString(R.string.listening_to, title);
            }

            AudioItem shareItem = audioService.getCurrentItem();
            if ((shareItem != null) && shareItem.hasShareableUri()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += shareItem.getUri();
            }
        } else if ((playlist != null) && playlist.getCurrentIndex() != -1) {
            description = describeItem(playlist.getCurrentItem());
        }

        // Provide a default if nothing could be described.
        if (description.length() == 0) {
            String defaultBody = MenuHelper.getAppName(this, themeId);
            description = getString(R.string.listening_to, defaultBody);
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        return intent;
    }

    @Override
    public void onBackPressed() {
        ActivityHooks.notifyBackPressed(this);

        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        final AudioService svc = audioService;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        ActivityHooks.notifyPause(this);

        super.onPause();

        // Saving here means the scroll position and player state are written every time the screen
        // leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Writes to this activity's private preferences: the first visible row and its pixel top (row
     * 12 scrolled 30 px up is stored as 12 and -30, later restored by setSelectionFromTop), plus
     * the playlist's player state name and current index. commit writes synchronously.
     */
    void savePlaylistState() {
        // Save these settings.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // An empty list has no child, so the top offset is 0.
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Expandable playlists are refreshed on return to the screen. An EXPANDED status triggers a
     * new expansion and a SAVED status a load limited to one day; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityHooks.notifyRestart();
            PlaylistStatus status = Audio92949_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied after onRestoreInstanceState has captured it, then cleared so it is used only
        // once.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.notifyResume(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Writes the keys that onCreate and onRestoreInstanceState read back. The key names, including
     * LastBad7Html, must match exactly on both sides, or the value is read as null, false or 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // In case track info is being fetched when the state is saved.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is showing; otherwise the key is not
        // written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Plays track at index.
     * @param index index into the playlist
     */
    private void playTrack(final int index) {
        // The playlist's current index is set first, so the playlist handed to the service already
        // points at the track, and the play request also carries the index. Binding follows when
        // not connected; otherwise the seek bar is refreshed at once.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The row item must exist and the service must be available; otherwise only the current
        // index changes.
        if (((AudioItem) getListAdapter().getItem(index) != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.setStartPosition(0);
            audioService.setResumeEnabled(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the title view makes updateSeekBar fetch the now-playing text again.
            trackTitleView = null;
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Binds the service unless a binding exists or is pending, and registers the three receivers.
     * onStop sets the receivers back to null, so they are registered again on the next start.
     * Finally the seek bar is refreshed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.notifyStart(this);

        MenuHelper.restoreDefaultActivity(getSupportActionBar(), themeId);

        playbackType = PodcastPreferences.getPlayerType(this);

        // The bind intent asks for player type 0, and BIND_AUTO_CREATE creates the service if
        // needed.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("dalneNia.bangladesh.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "dalneNia.bangladesh.broadcast.STATE_CHANGED");
            filter.addAction("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("dalneNia.bangladesh.broadcast.POSITION_CHANGED");
            filter.addAction("dalneNia.bangladesh.broadcast.TRACK_CHANGED");
            filter.addAction("dalneNia.bangladesh.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET");
            filter.addAction("dalneNia.bangladesh.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "dalneNia.bangladesh.Audio92949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("dalneNia.bangladesh.Audio92949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("dalneNia.bangladesh.Audio92949.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("dalneNia.bangladesh.Audio92949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("dalneNia.bangladesh.Audio92949.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();

        Analytics.trackScreen(this, "Audio");
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels the load
     * task, unbinds, unregisters the receivers and drops cached views so they are looked up again
     * after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio92949_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // An established or pending connection is unbound.
        if (serviceConnected || bindRequested) {
            // Both flags are reset so onStart binds afresh.
            unbindService(audioConnection);
            serviceConnected = false;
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
        // Cleared so the next updateSeekBar and setTrackTitle calls look the views up again.
        trackTitleView = null;
        seekBar = null;

        hideExpandingProgress();

        ActivityHooks.notifyStop(this);

        Analytics.endScreen(this);
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the stored shuffle and
     * repeat choices. An unexpected repeat value checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                final PlayOrder playlistMode = getPlaylistMode();

                final MenuItem shuffleChoice;
                if (playlistMode == PlayOrder.SEQUENTIAL) {
                    shuffleChoice = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleChoice = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                final RepeatMode repeatMode = getRepeatMode();

                final MenuItem repeatChoice;
                switch (repeatMode) {
                    case OFF:
                        repeatChoice = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatChoice = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatChoice = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatChoice = repeatSubMenu.findItem(R.id.repeat_mode_off);
                }

                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only a non-null string different from the last bad one counts as new, so a null argument
     * returns false.
     */
    boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at that URI's
     * cache path.
     */
    private boolean isCachedFileAvailable(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getCachedFilePath(uri)).exists();
    }

    /**
     * Applies the order to the local playlist, shuffling it when turned on, and then to the
     * service's own playlist. It then updates the indicator, stores the choice and shows the
     * optional message.
     */
    private void setPlaylistMode(PlayOrder playlistMode, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(playlistMode);

            if (playlistMode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service has its own Playlist, so set it there, too
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(playlistMode);

            if (playlistMode == PlayOrder.SHUFFLE) {
                // The service copy is shuffled only when there is no local playlist or its order
                // differs from the local one, so a copy already in the same order isn't
                // reshuffled.
                if ((playlist == null)
                        || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the display.
        updateShuffleIndicator(playlistMode);

        // Also save it to preferences for future runs.
        SharedPreferences preferences = getSharedPreferences("dalneNia.bangladesh.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, playlistMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(PlayOrder playlistMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * The repeat mode goes to the service directly rather than through its playlist, then to the
     * local playlist, the indicator and the preferences. An empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The service has its own Playlist, so set it there, too, if possible.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set it on the local Activity playlist, too.
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        // Update the display.
        updateRepeatIndicator(repeatMode);

        // Also save it to preferences for future runs.
        SharedPreferences preferences = getSharedPreferences("dalneNia.bangladesh.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Both indicators follow the stored preferences rather than the playlist.
     */
    void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Updates the track seek slider and the time labels.
     */
    final void updateSeekBar() {
        // Looked up on every call, so a view dropped in onStop is found again.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null) {
                // The bar is disabled whenever the service is missing or plays another playlist.
                if (!isPlayingThisPlaylist()) {
                    seekBar.setEnabled(false);
                } else {
                    seekBar.setEnabled(true);

                    if ((audioService.getCurrentItem() != null)) {
                        seekBar.setMax(audioService.getDuration());

                        // A null title view means the title must be refreshed from the service, as
                        // after playTrack or onStop.
                        if (trackTitleView == null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update the seek bar position.
                        int position = audioService.getPosition();
                        // A position of -1 means none is known and is shown as 0:00; a duration of
                        // -1 is shown the same way below.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeCurrent(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                        }

                        int duration = audioService.getDuration();
                        if (duration != -1) {
                            setTimeTotal(TimeFormatter.formatTime(duration));
                        } else {
                            setTimeTotal("0:00");
                        }

                        // The progress runnable is scheduled 1000 ms later only while playing, so
                        // a paused or stopped player isn't polled.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(seekUpdater, 1000L);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }

                    // A new listener is attached on each update.
                    seekBar.setOnSeekBarChangeListener(new LegacySeekBarListener(this));

                    updatePlayPauseButtons(audioService.isPlaying());
                }
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Resets the position to zero without touching the maximum or the total-time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Drives the blinking of the current time while paused. startPositionBlinking starts it, and
     * stopPositionBlinking and onDestroy stop it.
     */
    ProgressTicker positionUpdater = new ProgressTicker(
            new LegacyControlsBlinkRunnable(this));

    Runnable seekUpdater = new LegacyProgressUpdater(this);

    void startPositionBlinking() {
        if (positionUpdater != null) {
            positionUpdater.start();
        }
    }

    /**
     * The ticker is stopped only once the time view has been looked up. The view is made visible
     * again in case the blink left it hidden.
     */
    private void stopPositionBlinking() {
        if ((positionUpdater != null) && (timeCurrentView != null)) {
            positionUpdater.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is shown: pause only when playing and the service is on this
     * playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showingPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queuing new toasts.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Clears the pending fetch state first, so a state save after this point doesn't record it,
     * then posts the display work to the main-thread handler.
     */
    void postTrackInfo(AudioItem item, StreamMetadata trackInfoBuilder) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new LegacyTrackInfoRunnable(this, item, trackInfoBuilder));
        }
    }

    /**
     * Metadata that is null or is the shared empty instance (compared by reference) gives just the
     * item title and a blank stream block. Otherwise the song title, when present, follows the
     * item title after two line separators. Artist, album and year are always blank, so
     * onPrepareDialog hides those rows.
     */
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // The stream block has one line each for status, current and unique listeners, peak,
            // maximum and bitrate. A non-zero status reads as online and zero as offline.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()),
                    Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners()))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.getMaxListeners()))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Hands a reloaded playlist to the service, keeping the current track selected.
     */
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        // Without a service or a loaded playlist nothing happens.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist onServicePlaylist = audioService.getPlaylist();
            if (onServicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service holds something other than this activity's playlist (already
                // the loaded one when called from the receivers), the method returns if it is a
                // different playlist. If it is the same playlist, the current index is carried
                // over.
                if (!onServicePlaylist.equals(playlist)) {
                    // Leave the service alone if it is playing another playlist.
                    if (!onServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = onServicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item being played.
                    // Otherwise that item is looked up in the loaded playlist, first as an item
                    // and then by URI. For example, a service index of -1 while playing an item
                    // found at loaded index 3 gives 3.
                    if ((index == -1)
                            || !AudioItem.isSame(onServicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the loaded playlist's index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, so the list
                // shows the state the service is in.
                loadedPlaylist.setPlayerState(audioService.getState());
            }

            // The start position is reset on every handover.
            audioService.setPlaylist(loadedPlaylist);
            audioService.setStartPosition(0);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        Audio92949 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Dispatches the control views by id. Play hands the playlist to the service and starts its
     * current index, or 0 without a playlist. Prev and next go to the service only when it plays
     * this playlist; otherwise they just move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.setStartPosition(0);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
                startService(intent);
                Analytics.trackEvent("Audio", "Play", "Audio92949");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(
                        new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(
                        new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(
                        new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(
                        new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.moveToNext(TrackAdvance.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle_box) {
            // Shuffle toggles between sequential and shuffle and shows a toast naming the new
            // state.
            if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
               setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat_box) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so a tap while on
            // ONE_TRACK switches to ALL_TRACKS.
            final RepeatMode repeatMode = getRepeatMode();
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

    /**
     * Looked up lazily and kept; when no such view exists the text is dropped.
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    final void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Expands the playlist in the playlist manager service, which saves it
     * to a file afterwards.
     */
    final void expandPlaylist() {
        // The new playlist carries only the path, modes and owner. The track arrays are not set on
        // it here but are sent as resource ids in the intent.
        final Intent msg = new Intent("dalneNia.bangladesh.Audio92949.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio92949_PlaylistManager.class);

        final Playlist newPlaylist = new PlaylistExpander(this)
                .setPath("Audio92949/playlist_201219_215647_92949")
                .setBuildMode(PlaylistBuildMode.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();

        if (newPlaylist != null) {
            // The playlist is published through the manager's static slot before the service is
            // started, since the intent carries only ids and flags.
            Audio92949_PlaylistManager.setCurrentPlaylist(newPlaylist);

            msg.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio92949_track_files);
            msg.putExtra("dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio92949_track_titles);
            msg.putExtra("dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio92949_track_descriptions);
            msg.putExtra("dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio92949_track_types);
            msg.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Audio92949_playlist.json");
            // Asks the manager to save the result under the same file name that
            // loadPlaylistIfStale and savePlaylist use.
            msg.putExtra("dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(msg);

            showExpandingProgress();
        } else {
            // A failed build keeps the old playlist, which is redisplayed.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            // Update the list with the old list which hasn't been overwritten yet.
            updateListView(getListView());
        }
    }

    final void setTrackTitle(final String title) {
        // The text is recorded even when no title view exists, so saved state and the Stopped
        // checks still see it.
        statusText = title;

        // Lazy initialisation for use on screen flip:
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("dalneNia.bangladesh.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            // Reads the stored name, defaulting to the name of OFF. The playlist and service
            // fallbacks below apply only when no preferences object is returned. An unknown stored
            // name makes valueOf throw.
            repeatMode = RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY,
                    RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            // If preferences were missing, fall back to the current state.
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    final PlayOrder getPlaylistMode() {
        PlayOrder playlistMode = null;

        SharedPreferences preferences = getSharedPreferences("dalneNia.bangladesh.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            // Same scheme as getRepeatMode, defaulting to the name of SEQUENTIAL; an unknown
            // stored name throws.
            playlistMode = PlayOrder.valueOf(preferences.getString(PLAYLIST_MODE_KEY,
                    PlayOrder.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            // If preferences were missing, fall back to the current state.
            if (playlist != null) {
                playlistMode = playlist.getPlayOrder();
            } else if (audioService != null) {
                playlistMode = audioService.getPlayOrder();
            } else {
                playlistMode = PlayOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Shows the progress indicator in the refresh action, or defers it until
     * the options menu exists.
     */
    private void showExpandingProgress() {
        // Swaps the action view for the indeterminate progress layout and clears the pending flag.
        // Without the item, the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Stops the progress indicator in the refresh action.
     */
    final void hideExpandingProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Clearing the flag also cancels a request that was still waiting for the menu.
        progressPending = false;
    }

    /*
     * Whether the service is playing this Activity's playlist.
     */
    final boolean isPlayingThisPlaylist() {
        // Uses isSamePlaylist rather than reference equality, so a reloaded copy of this playlist
        // still counts as the one playing.
        return (audioService != null)
            && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Saves the playlist to a file in the playlist manager service.
     */
    final void savePlaylist() {
        // The playlist is passed through the manager's static slot, so it must be set before the
        // SAVE request is started. The file name matches the one used for loading.
        final Intent msg = new Intent("dalneNia.bangladesh.Audio92949.PlaylistManager.action.SAVE", null, this,
                Audio92949_PlaylistManager.class);

        msg.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Audio92949_playlist.json");
        Audio92949_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    /**
     * Read and cleared by updateListView, which starts playback when it is set; onCreate resets
     * it.
     */
    boolean needsPlaylistRefresh;
}
