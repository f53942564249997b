/*
 * Shows one bundled playlist as a list with transport controls and drives playback through the
 * bound AudioService. onCreate either waits for a load already running, asks
 * Audio50951_PlaylistManager to load a saved JSON copy, or builds the playlist straight from
 * resource arrays; the manager's broadcasts later swap a loaded playlist in through the receivers.
 * The activity's playlist and the service's may differ, and syncServicePlaylist, setPlaylistMode
 * and setRepeatMode keep them in step while isPlayingThisPlaylist decides whether UI updates
 * apply. Context-menu groups route to ringtone setting, sharing, track info and cache actions, and
 * the track info dialog keeps its texts in fields that survive recreation through the saved
 * instance state.
 */
package dalneNia.bangladesh.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
 * Activity that lists one playlist and drives the shared AudioService. The service is bound in
 * onStart and unbound in onStop, and the three broadcast receivers follow the same pairing.
 * Shuffle and repeat choices are kept in the "dalneNia.bangladesh.AudioActivity" preferences, so
 * they survive restarts.
 */
public class Audio50951 extends SherlockListActivity implements View.OnClickListener {
    private static boolean debugEnabled = true;
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    private Audio50951$PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask2 trackInfoLoadTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState only while the dialog
     * shows and read back in onCreate.
     */
    int trackInfoScrollY;
    /**
     * The track info dialog's texts, filled by applyTrackInfo and saved in the instance state;
     * onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: set by context group 6 before dialog 3, cleared by
     * postTrackInfo, and saved as GettingTrackInfo while non-null.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch started by onPrepareDialog; onDestroy cancels it and postTrackInfo
     * clears it.
     */
    AsyncTrackTask trackInfoTask;
    /**
     * isNewHtml compares a live stream's URI against this; an equal URI skips the fetch. Volatile,
     * so a write from one thread is seen by others.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays call for an expanded playlist; then loading and saving go
     * through the manager service and the refresh action is shown.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList may start track 0 on the service and then clears it; onCreate always
     * resets it to false.
     */
    boolean pendingPlaylistSync;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * True between onRetainNonConfigurationInstance and the next onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * List scroll state taken in onRestoreInstanceState and applied once in onResume, when the
     * list can take it, then cleared.
     */
    private Parcelable listState;
    /**
     * The refresh menu item, or null before the menu is built or when needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before refreshItem existed; onCreateOptionsMenu applies
     * it.
     */
    private boolean showRefreshProgress;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Offset between list positions and playlist indexes; no code assigns it, so it is 0 and the
     * two coincide.
     */
    private int listOffset;
    Playlist playlist;
    ExpandTask playlistLoadTask;
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle; the receiver compares it with no_track and it is saved as
     * StatusText.
     */
    String statusText;
    AudioService audioService;
    private Audio50951$AudioServiceReceiver audioServiceReceiver;
    boolean startPlaybackOnBind;
    AudioCacheService audioCacheService;
    boolean cacheBound;
    private Audio50951$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 until onCreate resolves a default through MenuHelper.
     */
    int themeId;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackSource;
    private Toast toast;
    /**
     * Cleared in onStop; together with bindRequested it keeps bindService and unbindService
     * paired.
     */
    boolean serviceBound;
    /** Whether the current time shows in this blink of BlinkRunnable22 (while paused). */
    boolean blinkVisible;
    /**
     * Set as soon as bindService is called, before the connection reports; onStop unbinds when
     * this or serviceBound is set.
     */
    private boolean bindRequested;
    /**
     * These feature switches gate the context menu items and the share action; all start true and
     * nothing in this class changes them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean contextShareEnabled;
    private boolean shareActionEnabled;
    boolean seekUserDragging;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity, the main
     * thread.
     */
    private final Handler mainHandler;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Ticks BlinkRunnable22 while paused; started by startProgressBlink and stopped by
     * stopProgressBlink and onDestroy.
     */
    ProgressTicker progressIndicator;
    /**
     * Posted on the seek bar 1000 ms later by updateSeekBar while the service is playing.
     */
    Runnable seekUpdater;

    /**
     * Sets the defaults the lifecycle relies on: no theme or rotation yet (-1), nothing bound,
     * every feature switch on, and helpers that hold this activity.
     */
    public Audio50951() {
        this.lastRotation = -1;
        this.themeId = -1;
        this.playbackSource = PlayerType.STREAM;
        this.toast = null;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.contextShareEnabled = true;
        this.shareActionEnabled = true;
        this.seekUserDragging = false;
        this.mainHandler = new Handler();
        this.audioConnection = new AudioServiceConnection22(this);
        this.cacheServiceConnection = new CacheServiceConnection22(this);
        this.progressIndicator = new ProgressTicker(new BlinkRunnable22(this));
        this.seekUpdater = new ProgressRunnable22(this);
    }

    /**
     * Builds the "listening to" share text for one track. With title "Song", artist "A", no album
     * and year "2001" the name is "Song (A, 2001)". An empty or missing title falls back to the
     * bare URI, with no metadata and no appended URI. A null item gives "".
     */
    private String describeTrack(AudioItem trackItem) {
        String name;
        if (trackItem != null) {
            name = trackItem.getTitle();
            // The URI stands in for a missing title; the metadata and the shareable-URI suffix are
            // added only on the titled branch.
            if (name == null || name.length() <= 0) {
                name = trackItem.getUri();
                if (name == null || name.length() <= 0) {
                    name = "";
                } else {
                    name = trackItem.getUri();
                }
            } else {
                String combined;
                String artist = trackItem.getArtist();
                String album = trackItem.getAlbum();
                String year = trackItem.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Artist, album and year join with ", " in that order, skipping empty ones; title
                // "Song" with only album "Live" and year "1999" gives "Song (Live, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    combined = name + " (";
                    if (hasArtist) {
                        combined = combined + artist;
                        if (hasAlbum) {
                            combined = combined + ", " + album;
                        }
                        if (hasYear) {
                            combined = combined + ", " + year;
                        }
                    } else if (hasAlbum) {
                        combined = combined + album;
                        if (hasYear) {
                            combined = combined + ", " + year;
                        }
                    } else if (hasYear) {
                        combined = combined + year;
                    }
                    name = combined + ")";
                }
                // A shareable URI is appended after one space, or alone if the name is empty.
                if (trackItem.hasShareableUri()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + trackItem.getUri();
                }
            }
        } else {
            name = "";
        }
        // An empty name yields "" instead of a bare "listening to" text, so callers can choose
        // their own fallback, as buildShareIntent and group 4 do.
        return (name.length() > 0) ? getString(R.string.listening_to, name) : "";
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index with an item, not a live stream,
     * and phone service for the ringtone type. Each failure shows a toast; only full success
     * starts SetRingtoneService with the item, folder and type.
     */
    private void setAsRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem trackItem = null;
                if (this.playlist.isValidIndex(index)) {
                    trackItem = this.playlist.getItem(index);
                }
                if (trackItem != null) {
                    if (trackItem.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("dalneNia.bangladesh.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("dalneNia.bangladesh.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to load Audio50951_playlist.json, passing maxAgeMillis through:
     * 86400000 ms (24 hours) from onRestart and most onCreate calls, 0 when track info was
     * pending. The playlist manager receiver handles the LOADED or NOT_LOADED reply.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("dalneNia.bangladesh.Audio50951.PlaylistManager.action.LOAD", null, this, Audio50951_PlaylistManager.class);
        intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Audio50951_playlist.json");
        intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current playlist, then restores
     * the saved scroll position; a null listView skips everything.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio50951));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences(0) is this activity's private file, written by saveListPosition;
            // index and top offset default to 0.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // With a sync pending, track 0 starts when the service has no current item or is
            // stopped on another playlist; the flag clears either way.
            if (this.pendingPlaylistSync && this.playlist != null && this.audioService != null) {
                boolean inSync = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.getCurrentItem() == null || (this.audioService.isStopped() && !inSync)) {
                    playTrack(0);
                }
                this.pendingPlaylistSync = false;
            }
        }
    }

    // Fills the track info fields from a track and, for live streams, its server metadata.
    void applyTrackInfo(AudioItem item, StreamMetadata meta) {
        // StreamMetadata.empty() is compared by reference as the no-data marker, the value
        // postTrackInfo receives when a fetch is skipped.
        if (meta != null && meta != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // The stream's song title goes under the track title after one blank line.
            if (meta.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.getTitle() + separator + separator + meta.getSongTitle();
            } else {
                this.trackInfoTitle = item.getTitle();
            }
            // Status, current and unique listeners, peak, max and bitrate, one per line; any
            // nonzero status reads as online.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(meta.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(meta.getCurrentListeners()), Integer.valueOf(meta.getUniqueListeners()))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(meta.getPeakListeners()))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(meta.getMaxListeners()))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(meta.getBitrate())))
                    .toString();
        } else {
            this.trackInfoTitle = item.getTitle();
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on both branches, so their dialog sections stay
        // hidden.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.getDescription();
    }

    /**
     * Ends a fetch: clears the task and the pending item, so onSaveInstanceState no longer records
     * GettingTrackInfo, then posts TrackInfoRunnable22 to the main handler.
     */
    void postTrackInfo(AudioItem item, StreamMetadata meta) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new TrackInfoRunnable22(this, item, meta));
        }
    }

    /**
     * Any order other than SHUFFLE shows the off icon; a missing indicator view makes this a
     * no-op.
     */
    private void updateShuffleIndicator(PlayOrder playMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies an order to both the activity's playlist and the service's, saves it as
     * PLAYLIST_MODE and toasts if text is given. For SHUFFLE the activity's playlist is
     * reshuffled, and the service's only when its order now differs, so one shared object is not
     * shuffled twice.
     */
    private void setPlaylistMode(PlayOrder playMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.setPlayOrder(playMode);
            if (playMode == PlayOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(playMode);
            if (playMode == PlayOrder.SHUFFLE) {
                // A null activity playlist counts as a different order, so the service's playlist
                // is shuffled.
                if (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playMode);
        SharedPreferences preferences = getSharedPreferences("dalneNia.bangladesh.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                // commit updates the preferences before returning, so getShuffleMode reads the new
                // value at once.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Unknown modes fall back to the off icon; a missing indicator view makes this a no-op.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the activity's playlist, updates the icon and saves
     * REPEAT_MODE; getRepeatMode reads that saved value first, so it wins over either object's own
     * mode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("dalneNia.bangladesh.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Exactly one of play and pause is visible, the other GONE. Playback of some other
     * playlist counts as not playing here, so play stays visible.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        // The buttons are looked up once and cached; onStop clears trackTitleView and seekBar but
        // not these two.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a known cache service, a non-empty URI and a file existing at the path the
     * cache service gives for it.
     */
    boolean isTrackCached(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getCachedFilePath(uri)).exists();
    }

    /**
     * A null URI is never new; otherwise it is new unless equal to lastBadHtml, so a null
     * lastBadHtml makes every non-null URI new.
     */
    boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Marks index as current, then, if the adapter has an item there and the service is known,
     * hands the playlist over with resume off and starts the play action with TRACK_INDEX.
     * Clearing trackTitleView makes the next updateSeekBar set the title. Needs the adapter that
     * refreshList creates.
     */
    void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        if (((AudioItem) getListAdapter().getItem(index)) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.setPlayerType(0);
            this.audioService.setResumeEnabled(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
            // Without a connection, binds with the same play intent and waits; when already bound,
            // the seek bar is refreshed now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                // bindRequested stops onStart from binding a second time while this connection is
                // pending.
                bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the track the service is on.
    void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service already holds the activity's playlist, only the player state is
                // copied; a list that is not isSamePlaylist leaves the service untouched.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at its current item;
                    // otherwise the item is sought in the new list by indexOf, then indexOfUri.
                    // E.g. service at 3 whose item now sits at 5 gives 5.
                    int savedPosition = servicePlaylist.getCurrentIndex();
                    if (savedPosition == -1 || !AudioItem.isSame(servicePlaylist.getItem(savedPosition), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            savedPosition = newPlaylist.indexOf(currentTrack);
                            if (savedPosition == -1) {
                                savedPosition = newPlaylist.indexOfUri(currentTrack.getUri());
                            }
                        } else {
                            savedPosition = -1;
                        }
                    }
                    // -1 or an index outside the new list leaves newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(savedPosition)) {
                        newPlaylist.setCurrentIndex(savedPosition);
                    }
                }
                // Copies the service's player state onto the new playlist, which saveListPosition
                // later stores as playerState.
                newPlaylist.setPlayerState(this.audioService.getState());
            }
            // Also reached when the service has no playlist yet; then newPlaylist is handed over
            // with no index or state changes.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.setPlayerType(0);
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace the message instead of queuing new
     * toasts.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * The type is one of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any
     * other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private void setTimeTotal(String time) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }
    }

    /**
     * Like setTimeTotal, the view is looked up once and cached, and a missing view makes the call
     * a no-op.
     */
    final void setTimeCurrent(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * Builds a playlist with the saved modes, registers it as the manager's current one and asks
     * the service to expand it from the four resource arrays, saving to Audio50951_playlist.json
     * after. Progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it; a null build
     * toasts and redraws the existing list.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("dalneNia.bangladesh.Audio50951.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio50951_PlaylistManager.class);
        Playlist exPlaylist = new PlaylistExpander(this).setPath("Audio50951/playlist_201219_215647_50951").setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        if (exPlaylist != null) {
            Audio50951_PlaylistManager.setCurrentPlaylist(exPlaylist);
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio50951_track_files);
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio50951_track_titles);
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio50951_track_descriptions);
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio50951_track_types);
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Audio50951_playlist.json");
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgressAction();
            return;
        }
        Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        refreshList(getListView());
    }

    /**
     * statusText is recorded even when the view is missing, so the title survives in the saved
     * state.
     */
    final void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The saved REPEAT_MODE wins, OFF when absent; valueOf throws if the stored name is no
     * RepeatMode. The playlist, service and OFF fallbacks only run when preferences are null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("dalneNia.bangladesh.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.getRepeatMode();
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder playOrder = null;
        SharedPreferences preferences = getSharedPreferences("dalneNia.bangladesh.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            playOrder = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            if (this.playlist != null) {
                playOrder = this.playlist.getPlayOrder();
            } else if (this.audioService != null) {
                playOrder = this.audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Stores the first visible row and its top pixel offset so refreshList can restore the scroll;
     * row 12 scrolled 30 px up saves 12 and -30, and no child row saves offset 0. Also records the
     * playlist's state and current index.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = v == null ? 0 : v.getTop();
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only with a known service whose playlist isSamePlaylist as the activity's; the
     * receivers, prev/next and the seek bar depend on it.
     */
    final boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Makes the time visible again after the blink may have hidden it; does nothing until
     * setTimeCurrent has cached timeCurrentView.
     */
    void stopProgressBlink() {
        if (this.progressIndicator != null && this.timeCurrentView != null) {
            this.progressIndicator.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With a current service item, shares "listening to" the now-playing text, skipped if empty or
     * no_track, plus a shareable URI; otherwise describes the playlist's current item. If both
     * give nothing, the text names the app.
     */
    private Intent buildShareIntent() {
        AudioItem trackItem;
        String shareText = "";
        if (this.audioService == null || this.audioService.getCurrentItem() == null) {
            if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                shareText = describeTrack(this.playlist.getCurrentItem());
            }
        } else {
            String nowPlaying = this.audioService.getNowPlayingText();
            if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                shareText = getString(R.string.listening_to, nowPlaying);
            }
            trackItem = this.audioService.getCurrentItem();
            if (trackItem != null && trackItem.hasShareableUri()) {
                if (shareText.length() > 0) {
                    shareText = shareText + " ";
                }
                shareText = shareText + trackItem.getUri();
            }
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, MenuHelper.getAppName(this, this.themeId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    /**
     * Shows progress on the refresh item at once or, before the menu exists, sets
     * showRefreshProgress so onCreateOptionsMenu applies it later.
     */
    private void showProgressAction() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.showRefreshProgress = false;
            return;
        }
        this.showRefreshProgress = true;
    }

    /**
     * Unlike updateSeekBar, leaves the bar's max and enabled state unchanged.
     */
    void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Also drops a pending request, so a later menu build shows no progress.
     */
    final void hideProgressAction() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }
        this.showRefreshProgress = false;
    }

    /**
     * Re-finds the bar each call, since onStop clears it. The bar stays disabled unless the
     * service plays this playlist; then max is the duration, position and total are shown (-1
     * becomes 0:00), the listener is set again and the buttons follow isPlaying.
     */
    final void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.getCurrentItem() != null) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int seekPosition = this.audioService.getPosition();
                if (seekPosition != -1) {
                    this.seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.formatTime(seekPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int totalTime = this.audioService.getDuration();
                if (totalTime != -1) {
                    setTimeTotal(TimeFormatter.formatTime(totalTime));
                } else {
                    setTimeTotal("0:00");
                }
                // Only while playing is seekUpdater posted, to run once 1000 ms later.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekUpdater, 1000);
                }
            } else {
                // With no current item the bar is zeroed, yet the listener and buttons are still
                // set below.
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBarListener22(this));
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the file name, so the activity's playlist is registered as the
     * manager's current one before the SAVE action starts.
     */
    final void savePlaylist() {
        Intent intent = new Intent("dalneNia.bangladesh.Audio50951.PlaylistManager.action.SAVE", null, this, Audio50951_PlaylistManager.class);
        intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Audio50951_playlist.json");
        Audio50951_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    void startProgressBlink() {
        if (this.progressIndicator != null) {
            this.progressIndicator.start();
        }
    }

    /**
     * Reads the saved modes, so the icons follow the preferences rather than either playlist
     * object.
     */
    void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityHooks.notifyBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays its current index (0 with no playlist);
     * pause and stop go to the service. Prev and next drive the service only when it is on this
     * playlist, otherwise they move the list's current item. Shuffle toggles; repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Without a known service, play does nothing; onStart binds it.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.setPlayerType(0);
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio50951");
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(TrackAdvance.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * The group picks the action and the item id, the list position, plus listOffset picks the
     * track. Groups 1 to 4 and 6 come from onCreateContextMenu. Each known group returns true even
     * when its action is skipped; unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            AudioItem trackItem;
            Intent intent;
            int trackIndex = this.listOffset + itemId;
            String username;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    result = true;
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    result = true;
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    result = true;
                    break;
                case 4:
                    if (this.contextShareEnabled) {
                        // Shares one track's description, or the app name when it has none; a
                        // missing playlist or item toasts and shares nothing.
                        intent = null;
                        if (this.playlist != null) {
                            trackItem = this.playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                username = describeTrack(trackItem);
                                if (username.length() == 0) {
                                    username = getString(R.string.listening_to, MenuHelper.getAppName(this, this.themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, username);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                case 6:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.getTrackType().isLiveStream();
                            // Stored so onPrepareDialog(3) knows which track to fetch info for.
                            this.pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 11:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(trackIndex);
                        // Only downloadable, non-live tracks are fetched, group 11 with autoplay;
                        // a known cache service is called directly, otherwise the DOWNLOAD intent
                        // starts it.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.getTrackType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(trackItem.getUri(), false, true);
                            } else {
                                intent = new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", trackItem.getUri());
                                intent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio50951");
                        }
                    }
                    result = true;
                    break;
                // Same as group 11 with autoplay off and no analytics event.
                case 12:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.getTrackType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(trackItem.getUri(), false, false);
                            } else {
                                intent = new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", trackItem.getUri());
                                intent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    // Cancelling needs the cache service object; with none known nothing happens.
                    if (!(this.playlist == null || this.audioCacheService == null)) {
                        trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            this.audioCacheService.cancelDownload(trackItem.getUri());
                        }
                    }
                    result = true;
                    break;
                case 14:
                    playTrack(trackIndex);
                    Analytics.trackEvent("Audio", "Play", "Audio50951");
                    result = true;
                    break;
                case 15:
                    playTrack(trackIndex);
                    Analytics.trackEvent("Audio", "Play", "Audio50951");
                    result = true;
                    break;
                case 16:
                    if (!(this.audioService == null || this.playlist == null)) {
                        // Pauses only when the service plays this playlist and the chosen track is
                        // its current one.
                        boolean isSelected = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) ? this.playlist.isCurrentIndex(trackIndex) : false;
                        if (isSelected) {
                            this.audioService.setPlayerType(0);
                            this.audioService.setResumeEnabled(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                case 17:
                    // Stops under the same condition as group 16.
                    if (!(this.audioService == null || this.playlist == null)) {
                        boolean currentlyPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) ? this.playlist.isCurrentIndex(trackIndex) : false;
                        if (currentlyPlaying) {
                            this.audioService.setPlayerType(0);
                            this.audioService.setResumeEnabled(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                case 18:
                    // For the current track the service seeks to 0; in either case resetTrack(uri,
                    // 0) runs when the cache service is known, and the rows redraw if anything was
                    // done.
                    if (!(this.audioService == null || this.playlist == null)) {
                        boolean updatedList = false;
                        boolean currentlyPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) ? this.playlist.isCurrentIndex(trackIndex) : false;
                        if (currentlyPlaying) {
                            this.audioService.setPlayerType(0);
                            this.audioService.setResumeEnabled(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.resetTrack(this.playlist.getUriAt(trackIndex), 0);
                            }
                            updatedList = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.resetTrack(this.playlist.getUriAt(trackIndex), 0);
                            updatedList = true;
                        }
                        if (updatedList) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case 19:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // Deletes through a known cache service, otherwise by starting it with
                            // the DELETE action.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(trackItem.getUri());
                            } else {
                                intent = new Intent("dalneNia.bangladesh.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", trackItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the controls, wires the buttons, sets up the action bar and background and restores
     * saved state, then gets the playlist: a load already running is left to finish, an expandable
     * list is loaded through the manager, and any other list is built from resources at once.
     */
    @Override
    public void onCreate(Bundle savedState) {
        boolean showTrackInfo = false;
        super.onCreate(savedState);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the ids from their own layout.
            // findViewById for play, pause and the rest relies on those ids.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView) inflated.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        textView.setTextColor(Color.parseColor("#616161"));
                    } catch (IllegalArgumentException iae) {
                        // keep the layout's own text color
                    }
                }
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        View button2 = findViewById(R.id.indicator_shuffle_box);
        if (button2 != null) {
            button2.setOnClickListener(this);
        }
        button2 = findViewById(R.id.indicator_repeat_box);
        if (button2 != null) {
            button2.setOnClickListener(this);
        }
        Analytics.initialize(this);
        // themeId is -1 from the constructor, so a default is resolved on each creation.
        if (this.themeId == -1) {
            this.themeId = MenuHelper.resolveDefaultIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.configureActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            MenuHelper.applyDefaultActivity(this, actionBar, this.themeId);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        this.backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            ImageLoader2.loadImage(this.backgroundImage, getResources(), R.drawable.audio50951_background_image);
        }
        // Restoring StatusText through setTrackTitle puts the old title back on screen before the
        // service reconnects.
        if (savedState != null) {
            this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showTrackInfo = true;
            }
            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.showRefreshProgress = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        this.pendingPlaylistSync = false;
        // A load already running reports to the receivers registered in onStart, so no new request
        // is sent; expandability is computed only on a fresh start, a restore having brought it
        // back.
        if (Audio50951_PlaylistManager.isLoading(this)) {
            if (savedState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio50951_track_types, R.array.Audio50951_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio50951_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio50951_track_types, R.array.Audio50951_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A pending or showing track info passes 0 as the max age; otherwise 86400000 ms
                // (24 hours).
                long maxAge = this.showingTrackInfo || showTrackInfo ? 0 : 86400000;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built from the four resource arrays and shown at once.
                this.playlist = new PlaylistExpander(this).setPath("Audio50951/playlist_201219_215647_50951").setTracks(this, R.array.Audio50951_track_files, R.array.Audio50951_track_titles, R.array.Audio50951_track_descriptions, R.array.Audio50951_track_types).setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
                refreshList(listView);
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.attachRootView(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityThemer.applyTheme(this);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the per-track menu with the list position as item id, each group naming the action
     * onContextItemSelected runs. An invalid index adds no items; ringtone also needs phone
     * service.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int trackIndex = info.position + this.listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = this.playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.getTitle());
                // Track info (group 6) is offered only when the item exists.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.contextShareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory, 2 shows trackInfoView with an OK button and cancel
     * listener, and 3 is an indeterminate progress with CancelLoadingTaskOnCancelOne as its cancel
     * listener.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogClickDismissOne(this)).setOnCancelListener(new DialogCancelResetOne(this)).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelLoadingTaskOnCancelOne(this));
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the menu, passes "share_history.xml" and the current share intent to the provider's
     * a methods, and keeps or removes refresh per needRefreshAction. The share text is built here,
     * when the menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.a("share_history.xml");
                    shareProvider.a(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        MenuHelper.inflateMenuItems(menuInflater, menu);
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.showRefreshProgress) {
                showProgressAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the blink, cancels any info fetch and drops the service and background image
     * references.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.notifyDestroy(this);
        super.onDestroy();
        this.progressIndicator.stop();
        AudioService oldService = this.audioService;
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    /**
     * A tap plays that track; with listOffset 0 the index equals the position.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int trackIndex = this.listOffset + position;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            Analytics.trackEvent("Audio", "Play", "Audio50951");
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * goto_current_track scrolls to the current track when the service holds this playlist, else
     * toasts no_current_track. Refresh saves the scroll and re-expands. Shuffle items leave
     * handled false, so MenuHelper and the superclass still see them; repeat items count as
     * handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    AudioService service = this.audioService;
                    if (service != null && this.playlist.isSameAs(service.getPlaylist()) && this.playlist.getCurrentIndex() != -1) {
                        // Subtracting listOffset turns the playlist index back into a list
                        // position.
                        getListView().setSelection(this.playlist.getCurrentIndex() - this.listOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio50951");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            default:
                break;
        }
        if (handled || MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the scroll position and playlist state on every pause and clears
     * retainedForConfigChange.
     */
    @Override
    protected void onPause() {
        ActivityHooks.notifyPause(this);
        super.onPause();
        saveListPosition();
        this.retainedForConfigChange = false;
    }

    /**
     * Dialog 2 fills each section from the fields, hiding heading, rule and text when its value is
     * empty, with track_has_no_title for a missing title. Dialog 3 starts a fetch for
     * pendingTrackItem: text for live streams, metadata from the asset file for assets, or a URL
     * task for others.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        boolean itemVisible;
        AudioItem trackItem;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                itemVisible = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;
                if (itemVisible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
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
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                itemVisible = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;
                if (itemVisible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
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
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                itemVisible = this.trackInfoYear != null && this.trackInfoYear.length() > 0;
                if (itemVisible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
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
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                itemVisible = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;
                if (itemVisible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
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
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                itemVisible = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;
                if (itemVisible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted to the scroll view rather than run now.
                        ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new ScrollToPositionTaskOne(this, sv));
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
        } else if (id == 3) {
            trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.getTrackType().isLiveStream()) {
                    boolean isNew = isNewHtml(trackItem.getUri());
                    if (isNew) {
                        this.pendingTrackItem = trackItem;
                        TrackLoadListenerOne listener = new TrackLoadListenerOne(this, trackItem);
                        AsyncTextTask textTask = new AsyncTextTask(listener);
                        this.trackInfoTask = textTask;
                        textTask.execute(new String[]{trackItem.getUri()});
                    } else {
                        // A URI equal to lastBadHtml skips the fetch and shows the track with
                        // empty metadata.
                        postTrackInfo(trackItem, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    TrackInfoMetadataCallbackOne callback = new TrackInfoMetadataCallbackOne(this, trackItem);
                    if (trackItem.isAsset()) {
                        MetadataTask mdt = new MetadataTask(callback);
                        this.trackInfoTask = mdt;
                        try {
                            String fileName = trackItem.getUri();
                            String folderName = this.playlist.getFolder();
                            // Asset paths are prefixed with the playlist folder when it has one:
                            // folder "Audio50951" and uri "a.mp3" open "Audio50951/a.mp3".
                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }
                            mdt.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new ShowTrackInfoErrorTaskOne(this, trackItem));
                            }
                        }
                    } else {
                        AsyncUrlTask urlTask = new AsyncUrlTask(callback);
                        this.trackInfoTask = urlTask;
                        urlTask.execute(new String[]{trackItem.getUri()});
                    }
                }
            } else {
                // With no pending item a toast is posted and the error is sent to analytics.
                if (this.mainHandler != null) {
                    this.mainHandler.post(new ToastUnableTrackInfoOne(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            DialogFactory.prepareDialog(dialog);
        }
    }

    /**
     * Before the menu shows, checks the submenu items matching the saved shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem2 = subMenu.findItem(itemId);
                if (subItem2 != null) {
                    subItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable lists, rereads the manager's saved status: EXPANDED re-expands from
     * resources, SAVED reloads the file with a 86400000 ms max age, any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            ActivityHooks.notifyRestart();
            PlaylistStatus status = Audio50951_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * The list state is held here until onResume applies it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        ActivityHooks.notifyResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        this.retainedForConfigChange = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll, the pending request, the dialog texts and scroll, the title and the
     * menu flags; onCreate and onRestoreInstanceState read the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        // GettingTrackInfo is written only while a fetch is pending; its presence on restore makes
        // onCreate pass max age 0.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service once, registers the three receivers if missing and refreshes the seek bar.
     * Each receiver is unregistered in onStop, so broadcasts are handled only between start and
     * stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.notifyStart(this);
        MenuHelper.restoreDefaultActivity(getSupportActionBar(), this.themeId);
        this.playbackSource = PodcastPreferences.getPlayerType(this);
        // A bind already pending from playTrack is not repeated.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("dalneNia.bangladesh.audio.action.START", null, this, AudioService.class);
            intent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("dalneNia.bangladesh.broadcast.STATE_CHANGED");
            filter.addAction("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("dalneNia.bangladesh.broadcast.POSITION_CHANGED");
            filter.addAction("dalneNia.bangladesh.broadcast.TRACK_CHANGED");
            filter.addAction("dalneNia.bangladesh.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio50951$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET");
            filter.addAction("dalneNia.bangladesh.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio50951$SetRingtoneReceiver(this);
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("dalneNia.bangladesh.Audio50951.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("dalneNia.bangladesh.Audio50951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("dalneNia.bangladesh.Audio50951.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("dalneNia.bangladesh.Audio50951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("dalneNia.bangladesh.Audio50951.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio50951$PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // If the service is not yet known, this only disables the seek bar.
        updateSeekBar();
        Analytics.trackScreen(this, "Audio");
    }

    /**
     * Saves an expandable playlist unless a save is running, unbinds when bound or pending,
     * unregisters the receivers and drops cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio50951_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.trackInfoLoadTask != null) {
            this.trackInfoLoadTask.cancel(true);
            this.trackInfoLoadTask = null;
        }
        // Unbinding also covers a bind still pending from onStart or playTrack, so each
        // bindService is paired.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // With trackTitleView null, the next updateSeekBar sets the title from the service again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideProgressAction();
        ActivityHooks.notifyStop(this);
        Analytics.endScreen(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = this.audioService;
    }
}
