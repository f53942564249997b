/*
 * Shows a playlist of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives a bound AudioService through intents and direct calls. The playlist is
 * either built locally from string-array resources or obtained from Audio50894_PlaylistManager,
 * which loads, expands and saves it and reports back through broadcasts handled by the receiver
 * classes. onStart binds the service and registers three receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so each start is paired with a stop. Shuffle and repeat modes
 * persist in the "dalneNia.bangladesh.AudioActivity" preferences and are copied onto both the
 * activity's playlist and the service's. Context-menu actions set ringtones, share, show track
 * info and manage cached downloads.
 */
package dalneNia.bangladesh.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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

public class Audio50894 extends SherlockListActivity implements View.OnClickListener {
	private static boolean debugLogging = true;

	/**
	 * Shared helper asked in onCreate whether the action bar shows home-as-up for the
	 * "button_grid" key.
	 */
	private static HomeAsUpHelper resourceIds = new HomeAsUpHelper();
	private Audio50894$PlaylistManagerReceiver playlistManagerReceiver;
	private CacheTask cacheTask;
	/**
	 * Content view of track-info dialog 2, inflated once in onCreateDialog; onPrepareDialog fills
	 * it and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, saved across recreation under "TrackInfoScrollY".
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track-info dialog. setTrackInfo fills them, a null or empty value hides
	 * that section, and all of them are saved in the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched or shown. It is set by the context menu before dialog
	 * 3 opens and cleared by postTrackInfo or when an asset fails to open.
	 */
	AudioItem currentItem;
	/**
	 * Background metadata task still running for currentItem; onDestroy cancels it.
	 */
	AsyncTrackTask pendingTask;
	/**
	 * Compared with a live-stream item's URI by isDifferentFromLastHtml and saved under
	 * "LastBad7Html"; volatile makes a write on one thread visible to reads on others.
	 */
	volatile String lastHtml;
	/**
	 * True when the track resources need expanding by the playlist manager; it gates loading in
	 * onCreate and onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, populateList starts track 0 if the service is stopped or playing another playlist,
	 * then clears it.
	 */
	boolean needsInitialSelection;
	private boolean retainingInstance;
	/**
	 * List scroll state from onRestoreInstanceState; onResume applies it once and then drops it.
	 */
	private Parcelable listState;
	/**
	 * Refresh action item. It is null until onCreateOptionsMenu keeps it, and stays null when the
	 * refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when showProgress runs before the refresh item exists, so onCreateOptionsMenu can show
	 * the spinner later.
	 */
	private boolean progressPending;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh action.
	 */
	private boolean needRefreshAction;
	/**
	 * Read by onPrepareDialog before filling dialog 2 and saved across recreation; onCreate also
	 * uses it to choose the playlist's max age.
	 */
	boolean showingTrackInfo;
	/**
	 * Added to adapter positions to get playlist indexes, and subtracted when a playlist index is
	 * selected in the list.
	 */
	private int listOffset;
	/**
	 * Playlist shown by this activity; isPlayingPlaylist tests whether the service plays this same
	 * playlist.
	 */
	Playlist playlist;
	ExpandTask playlistLoader;
	/**
	 * Looked up again by updateSeekBar on each call and nulled in onStop, so it can be null
	 * between a stop and the next update.
	 */
	SeekBar seekBar;
	/**
	 * Current-time label, found lazily by setCurrentTime.
	 */
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last title passed to setTrackTitle. It is kept so it survives recreation and can be compared
	 * with the no_track string.
	 */
	String statusText;
	/**
	 * Bound player service. Code here checks it for null before use, and onDestroy clears it.
	 */
	AudioService audioService;
	private Audio50894$AudioServiceReceiver audioServiceReceiver;
	boolean serviceAvailable;
	/**
	 * Cache service used for downloads, deletes and progress; when it is null, downloads and
	 * deletes are sent as intents instead.
	 */
	AudioCacheService cacheService;
	private Audio50894$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * -1 until onCreate resolves the default index through MenuHelper.
	 */
	int themeId = -1;
	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single toast reused by showToast.
	 */
	private Toast toast = null;
	/**
	 * serviceBound and bindRequested together keep onStart from calling bindService twice; onStop
	 * unbinds when either is set and clears both.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the context-menu entries and the share action; all start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables for track info and error toasts run on the
	 * thread that created it.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Connection callbacks for the player service, passed to both bindService and unbindService.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection8(this);
	/**
	 * Ticker around BlinkRunnable. startBlinking starts it when playback pauses; stopBlinking and
	 * onDestroy stop it.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable(this));
	/**
	 * Posted by updateSeekBar for one second later while the service is playing.
	 */
	Runnable progressRunnable = new ProgressUpdater3(this);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Inflates the controls and wires their clicks, restores saved state, then either starts
	    // loading the playlist through the manager or builds it locally. It ends by applying the
	    // theme and recording the display rotation.
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.audio_list);

		// The music controls sit in a ViewStub; inflating it here puts them in place before the
		// control lookups below.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID leaves the inflated root with the id given in its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// parseColor throws IllegalArgumentException on a malformed string; the
						// catch keeps the layout's colour.
						titleView.setTextColor(Color.parseColor("#636363"));
					}
					catch (IllegalArgumentException iae) {
						// Keep the default text colour.
					}
				}
			}
		}

        // The null checks keep a button that was already found; each found control sends its
        // clicks to onClick.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
    		playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton;
        prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }

        ImageButton nextButton;
        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
        	shuffleBox.setOnClickListener(this);
        }

        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
        	repeatBox.setOnClickListener(this);
        }

        Analytics.initialize(this);

		// themeId lives only in this instance, so the default is resolved once per creation.
		if (themeId == -1) {
			themeId = MenuHelper.resolveDefaultIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();
    	if (actionBar != null) {
    		MenuHelper.configureActionBar(actionBar, false, resourceIds.shouldUseHomeAsUp(this, "button_grid"));
			MenuHelper.applyDefaultActivity(this, actionBar, themeId);
    	}

    	// Long presses on list rows open the menu built in onCreateContextMenu.
    	ListView listView = getListView();
		registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	ImageLoader2.loadImage(backgroundImage, getResources(), R.drawable.audio50894_background_image);
        }

    	// True when the saved state had track info showing or a fetch in progress; the playlist
    	// load then uses a max age of 0.
    	boolean showingOrGettingTrackInfo;

        // The keys read here are the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastHtml = savedInstanceState.getString("LastBad7Html");
            String message = "got mLastBad7Html: " + lastHtml;

            currentItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved currentItem means a fetch was under way, which counts as showing track info.
            showingOrGettingTrackInfo = (currentItem != null) ? true : showingTrackInfo;

        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back onto the newly created title view.
            if (statusText != null) {
            	setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
        	showingOrGettingTrackInfo = false;
        }

        needsInitialSelection = false;

        // When the manager service is idle, the resources decide the path: expandable playlists
        // are loaded from the saved file, and others are built here right away.
        if (!Audio50894_PlaylistManager.isLoading(this)) {
        	// The Playlist Manager Service is not running.
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio50894_track_types, R.array.Audio50894_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;

    			// The max age is 86,400,000 ms (24 hours) when no track info was showing or being
    			// fetched, and 0 otherwise.
    			loadPlaylist(((!showingTrackInfo) && (!showingOrGettingTrackInfo)) ? 86400000L : 0L);
        	}
        	else {
        		// Built directly from the four string arrays, with the stored shuffle and repeat
        		// choices applied before build().
        		playlist = new PlaylistExpander(this)
	     			.setPath("Audio50894/playlist_201219_215647_50894")
	     			.setTracks(this, R.array.Audio50894_track_files, R.array.Audio50894_track_titles, R.array.Audio50894_track_descriptions, R.array.Audio50894_track_types)
	     			.setBuildMode(PlaylistBuildMode.AUTOMATIC)
	     			.setPlayOrder(getPlaylistMode())
	     			.setRepeatMode(getRepeatMode())
	     			.setOwner(getClass().getName())
	     			.build();

        		// Only this path fills the list at once; the load and expand paths fill it when
        		// the manager's broadcasts arrive.
        		populateList(listView);
        	}
        }
        else {
        	// The Playlist Manager Service is running - get the playlist that it created.
	       	if (savedInstanceState == null) {
	        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio50894_track_types, R.array.Audio50894_track_files);
	         	needRefreshAction = playlistExpandable;
	       	}

			// Shows the spinner again for an expansion that is still running; showProgress defers
			// it until the menu exists.
			if (Audio50894_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.attachRootView(this, (LinearLayout) findViewById(R.id.contentLayout));

    	ActivityThemer.applyTheme(this);

		// Find out which way the device's screen is oriented
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Binds the player service once, registers the three broadcast receivers if they are not
	 * registered yet, and brings the seek bar up to date.
	 */
	@Override
	protected void onStart() {
	    super.onStart();

		ActivityHooks.notifyStart(this);
		MenuHelper.restoreDefaultActivity(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is cleared only in onStop, so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
    		// BIND_AUTO_CREATE creates the service if needed; the intent carries the START action
    		// and player type 0.
    		Intent intent = new Intent("dalneNia.bangladesh.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
     		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null. onStop unregisters and nulls them, so each start
        // registers each receiver once.
        if (null == audioServiceReceiver) {
        	IntentFilter filter = new IntentFilter("dalneNia.bangladesh.broadcast.STATE_CHANGED");
        	filter.addAction("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("dalneNia.bangladesh.broadcast.POSITION_CHANGED");
            filter.addAction("dalneNia.bangladesh.broadcast.TRACK_CHANGED");
            filter.addAction("dalneNia.bangladesh.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio50894$AudioServiceReceiver(this);

            if (null != audioServiceReceiver) {
            	registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == setRingtoneReceiver) {
        	IntentFilter filter = new IntentFilter("dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("dalneNia.bangladesh.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio50894$SetRingtoneReceiver(this);
            if (null != setRingtoneReceiver) {
            	registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (null == playlistManagerReceiver) {
        	IntentFilter filter = new IntentFilter("dalneNia.bangladesh.Audio50894.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("dalneNia.bangladesh.Audio50894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("dalneNia.bangladesh.Audio50894.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("dalneNia.bangladesh.Audio50894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("dalneNia.bangladesh.Audio50894.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio50894$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
            	registerReceiver(playlistManagerReceiver, filter);
            }
        }

		// Before the service connects this only disables the seek bar.
		updateSeekBar();

		Analytics.trackScreen(this, "Audio");
	}

	/**
	 * Returns true only for a non-null html that differs from lastHtml. A null argument gives
	 * false, so a null live-stream URI posts empty metadata instead of fetching.
	 */
	boolean isDifferentFromLastHtml(String html) {
		boolean isDifferent = false;

		if (html != null) {
			if (!html.equals(lastHtml)) {
				isDifferent = true;
			}
		}

		return isDifferent;
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file path the cache
	 * service gives for it exists; the && short-circuits, so getFilePath is never called with a
	 * null or empty URI.
	 */
	boolean isCached(String uri) {
		return (cacheService != null)
				&& (uri != null)
				&& (uri.length() > 0)
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Brings the seek bar, time labels and play/pause buttons into line with the service. The bar
	 * is enabled only while the service plays this activity's playlist; with no current item the
	 * bar resets to 0 and the labels stay as they were.
	 */
	final void updateSeekBar() {
		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if ((audioService.getCurrentItem() != null)) {
					// The max is the track duration, so progress values and POSITION_CHANGED
					// positions share its units.
					seekBar.setMax(audioService.getDuration());

					// trackTitleView is null after onStop or playTrack, so at those points the
					// title is refreshed from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					// -1 means the service has no position, and the bar and label fall back to
					// zero.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					}
					else {
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}

					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTime(TimeFormatter.formatTime(totalDuration));
					}
					else {
						setTotalTime("0:00");
					}

					// While playing, progressRunnable is posted to run 1000 ms later.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is attached on every call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new ProgressListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows the playlist in the list, creating the adapter on first use and otherwise swapping in
	 * the new playlist. It then restores the scroll position saved by savePosition and, if
	 * needsInitialSelection is set, may start track 0. A null listView does nothing.
	 */
	void populateList(ListView listView) {
		if (null != listView) {
			if (null == getListAdapter()) {
				PlaylistAdapter adapter = new PlaylistAdapter(this,
						playlist,
						R.layout.audio_list_row_audio50894);
				setListAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter;
				adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// listIndex and listTop come from savePosition; the defaults 0 and 0 scroll to the
			// top.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
	   			int listIndex = settings.getInt("listIndex", 0);
	   			int listTop = settings.getInt("listTop", 0);

	   			// From here the activity's own list view is used rather than the argument.
	   			listView = getListView();
				listView.setSelectionFromTop(listIndex, listTop);
			}

			if (needsInitialSelection && (playlist != null) && (audioService != null)) {
        		boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());

	            // Starts track 0 when the service is stopped or is playing a different playlist; a
	            // paused service, or one playing this playlist, is left alone.
	            if (audioService.isStopped() || (audioService.isPlaying() && !equal)) {
	            	playTrack(0);
	            }

	            needsInitialSelection = false;
			}
		}
	}

	/**
	 * Fills the track-info fields from the item and optional stream metadata. A non-empty song
	 * title is appended after a blank line: item "Radio" with song "Tune" gives "Radio", an empty
	 * line, then "Tune". Artist, album and year are always cleared.
	 */
	void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
		// Metadata is compared by identity with the shared empty instance, which is treated like
		// null.
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.getTitle();
			}

			trackInfoShoutcast = new StringBuilder()
					.append((metadata.getStatus() != 0)
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		}
		else {
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}

	/**
	 * Marks the fetch as finished by clearing pendingTask and currentItem, then hands the result
	 * to TrackInfoRunnable2 on the handler's thread.
	 */
	void postTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
		pendingTask = null;
		currentItem = null;

		if (handler != null) {
			handler.post(new TrackInfoRunnable2(this, audioItem, metadata));
		}
	}

	/**
	 * Gives newPlaylist to the service, first carrying over the service's current track and player
	 * state. If the service's playlist does not match this activity's playlist and is not the same
	 * playlist as newPlaylist, the method returns and the service keeps its own playlist. Nothing
	 * happens without a bound service or with a null newPlaylist.
	 */
	void applyPlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Find the track that the service is playing in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1)
							|| !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = newPlaylist.indexOf(playingItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(playingItem.getUri());
							}
						}
						else {
							index = -1;
						}
					}

					// An index that fails isValidIndex, such as -1 when neither search found the
					// item, leaves newPlaylist's current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Runs whenever the service has a playlist, whether or not it matched.
				newPlaylist.setPlayerState(audioService.getState());
			}

			// A start position of 0 follows each hand-over, as in playTrack and the receivers.
			audioService.setPlaylist(newPlaylist);
			audioService.setStartPosition(0);
		}
	}

	/**
	 * Does nothing while currentTimeView is still null, so the ticker keeps running in that case.
	 */
	void stopBlinking() {
		if ((progressTicker != null) && (currentTimeView != null)) {
			progressTicker.stop();
			// The label is made visible again once the ticker stops.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void startBlinking() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}

	/**
	 * Unlike updateSeekBar, this keeps a bar that was already found and leaves its max and enabled
	 * state alone.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Redraws both indicators from the stored modes.
	 */
	void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
	    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

	    // With sharing shown, the provider gets a history file name and an intent built from the
	    // current track; otherwise the share item is removed.
	    if (showShareAction) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
	    		ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
	            if (actionProvider != null) {
	            	actionProvider.a("share_history.xml");
	                actionProvider.a(createShareIntent());
	            }
	    	}
	    }
	    else {
	    	menu.removeItem(R.id.share);
	    }

	    MenuHelper.inflateMenuItems(menuInflater, menu);

		// progressPending replays a showProgress call made before this menu existed.
		if (needRefreshAction) {
		    refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgress();
			}
		}
		else {
			// Show the refresh item only if the playlist can be expanded.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

	    return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The label is cached on first lookup, and the call is skipped quietly if the layout has no
	 * such view.
	 */
	final void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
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
	 * statusText is updated even when no title view exists, so the text still survives recreation.
	 */
	final void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItemRoot = menu.findItem(R.id.shuffle_mode);
		if (shuffleItemRoot != null) {
			SubMenu sub = shuffleItemRoot.getSubMenu();
			if (sub != null) {
				// Any order other than SEQUENTIAL checks the "on" entry.
				int id = (getPlaylistMode() == PlayOrder.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = sub.findItem(id);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItemRoot = menu.findItem(R.id.repeat_mode);
		if (repeatItemRoot != null) {
			SubMenu sub = repeatItemRoot.getSubMenu();
			if (sub != null) {
				RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem selectedItem = sub.findItem(id);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;

        switch (item.getItemId()) {
            // Stop goes through startService with the service's stop action rather than a direct
            // call.
            case R.id.stop:
                if (audioService != null) {
                	Intent stopIntent = new Intent(audioService.getStopAction(), null,
                			this, audioService.getClass());
                	startService(stopIntent);
                }
            	isHandled = true;
                break;
            case R.id.refresh:
               	// The list scroll is saved before expanding so populateList can restore it
               	// afterwards.
               	savePosition();
            	expandPlaylist();
		       	Analytics.trackEvent("Audio", "Refresh", "Audio50894");

                Analytics.trackEvent("Audio", "Refresh", null);
		       	isHandled = true;
                break;
            case R.id.share:
	            startActivity(createShareIntent());
                isHandled = true;
            	break;
            // The shuffle cases leave isHandled false, so MenuHelper.handleMenuItem also sees
            // these items.
            case R.id.shuffle_mode_on:
            	setPlaylistMode(PlayOrder.SHUFFLE, null);
            	break;
            case R.id.shuffle_mode_off:
            	setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            	break;
            case R.id.repeat_mode_off:
            	// Repeat choices are handled only when a playlist exists; otherwise MenuHelper
            	// gets the item.
            	if (playlist != null) {
            		setRepeatMode(RepeatMode.OFF, null);
                	isHandled = true;
            	}
                break;
            case R.id.repeat_mode_single:
            	if (playlist != null) {
            		setRepeatMode(RepeatMode.ONE_TRACK, null);
                	isHandled = true;
            	}
            	break;
            case R.id.repeat_mode_all:
            	if (playlist != null) {
            		setRepeatMode(RepeatMode.ALL_TRACKS, null);
                	isHandled = true;
            	}
            	break;
            case R.id.goto_current_track:
            	if (playlist != null) {
            		AudioService service = audioService;
            		// Scrolls to the current track only when the service plays this same playlist
            		// and a track is current; otherwise the no_current_track toast is shown.
            		if (service != null && playlist.isSameAs(service.getPlaylist()) && playlist.getCurrentIndex() != -1) {
            		    // Subtracting listOffset turns the playlist index back into a list
            		    // position.
            		    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
            		    isHandled = true;
            		    break;
            		}
            	}

            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	isHandled = true;
            	break;
            default:
                break;
        }

        if (!isHandled) {
        	isHandled = MenuHelper.handleMenuItem(this, item);
        }

        // Unhandled items go to MenuHelper first, then to the superclass.
        return isHandled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Reads REPEAT_MODE from the shared "dalneNia.bangladesh.AudioActivity" preferences,
	 * defaulting to OFF; setRepeatMode writes the same key. valueOf returns a constant or throws,
	 * so the playlist, service and OFF fallbacks run only when the preferences object is null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences settings;
		settings = getSharedPreferences("dalneNia.bangladesh.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, for the PLAYLIST_MODE key with a SEQUENTIAL default;
	 * setPlaylistMode writes the key.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder order = null;

		SharedPreferences settings;
		settings = getSharedPreferences("dalneNia.bangladesh.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			order = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}

		if (order == null) {
			if (playlist != null) {
				order = playlist.getPlayOrder();
			}
			else if (audioService != null) {
				order = audioService.getPlayOrder();
			}
			else {
				order = PlayOrder.SEQUENTIAL;
			}
		}

		return order;
	}

	/**
	 * Builds a row's context menu. Each entry's group id selects the action, and its item id
	 * carries the adapter position, which onContextItemSelected adds to listOffset to find the
	 * track. Nothing is added when the index is outside the playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The cast relies on the list view being the only view registered for context menus, in
		// onCreate.
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = adapterMenuInfo.position + listOffset;
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
			   	menu.setHeaderTitle(item.getTitle());

			   	// Track info is offered only when the item exists.
			   	menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both the flag and a phone radio.
			if (ringtoneEnabled && isPhone()) {
				menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows pause and hides play only when show is true and the service plays this playlist;
	 * otherwise play is shown. Example: show true while the service plays another playlist gives
	 * the play button.
	 */
	final void updatePlayPauseButtons(boolean show) {
		show = show && isPlayingPlaylist();

		if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
	       	playButton.setVisibility(show ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
	    	pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True when the service is bound, this activity has a playlist and the service's playlist is
	 * the same one; the receivers use it to ignore broadcasts about other playlists.
	 */
	final boolean isPlayingPlaylist() {
		return ((audioService != null)
				&& (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Dispatches on the group id set in onCreateContextMenu, with the item id holding the adapter
	 * position. An item id of -1 and unknown groups go to the superclass, and every other group
	 * reports the selection as handled even when its guard skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean selectionOk;

		int itemId = item.getItemId();
		if (itemId != -1) {
			int listIndex = listOffset + itemId;

	        switch (item.getGroupId()) {
	            case 1:
	                // Groups 1 to 3 re-check the feature flag and pass setRingtone the matching
	                // RingtoneManager type.
	                if (ringtoneEnabled) {
	                    setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
	                }
	            	break;
	            case 2:
	                if (notificationEnabled) {
	                    setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
	                }
	            	break;
	            case 3:
	                if (alarmEnabled) {
	                    setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
	                }
	            	break;
	            case 4:
	            	if (shareEnabled) {
	            		Intent sendIntent;
	            		if (playlist != null) {
	            			AudioItem audioItem = playlist.getItem(listIndex);
	            			if (audioItem != null) {
	            				String message = buildNowPlayingText(audioItem);

	            				// An empty built text falls back to "listening to" with the app
	            				// name.
	            				if (message.length() == 0) {
	            					message = getString(R.string.listening_to, MenuHelper.getAppName(this, themeId));
	            				}

	            				sendIntent = new Intent(Intent.ACTION_SEND);
	            				sendIntent.setType("text/plain");
	            				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
	            			}
	            			else {
	            				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            				sendIntent = null;
	            			}
	            		}
	            		else {
	            			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            			sendIntent = null;
	            		}

	            		if (sendIntent != null) {
	            			startActivity(sendIntent);
	            		}
	            	}
		       		break;
	            // Opens progress dialog 3, whose onPrepareDialog fetches info for currentItem.
	            case 6:
				   	if (playlist != null) {
					   	AudioItem audioItem = playlist.getItem(listIndex);
				    	if (audioItem != null) {
				    		audioItem.getTrackType().isLiveStream();
				    		currentItem = audioItem;
				    		showDialog(3);
				    	}
				   	}
	       			break;
	            // Groups 11 and 12 download only downloadable, non-live items, directly when the
	            // cache service is bound and by intent otherwise. They differ only in the last
	            // download argument and the AUTOPLAY extra, which is true for 11 and false for 12.
	            case 11:
			       	if (playlist != null) {
						AudioItem item2 = playlist.getItem(listIndex);
				    	if ((item2 != null)
				    			&& item2.isDownloadable()
				    			&& !item2.getTrackType().isLiveStream()) {
				    		if (cacheService != null) {
				    			cacheService.download(item2.getUri(), false, true);
				    		}
				    		else {
					   			Intent intent = new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD", null,
				        				getApplicationContext(), AudioCacheService.class);
				        		intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", item2.getUri());
				        		intent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", true);
				        		startService(intent);
				    		}

			    			Analytics.trackEvent("Audio", "Play", "Audio50894");
				    	}
			       	}
		       		break;
	            case 12:
			       	if (playlist != null) {
						AudioItem item2 = playlist.getItem(listIndex);
				    	if ((item2 != null)
				    			&& item2.isDownloadable()
				    			&& !item2.getTrackType().isLiveStream()) {
				    		if (cacheService != null) {
				    			cacheService.download(item2.getUri(), false, false);
				    		}
				    		else {
					   			Intent intent = new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD", null,
				        				getApplicationContext(), AudioCacheService.class);
				        		intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", item2.getUri());
				        		intent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", false);
				        		startService(intent);
				    		}
				    	}
			       	}
		       		break;
	            // Cancelling needs a bound cache service; otherwise nothing is sent.
	            case 13:
			       	if ((playlist != null) && (cacheService != null)) {
						AudioItem item2 = playlist.getItem(listIndex);
				    	if (item2 != null) {
				    		cacheService.cancelDownload(item2.getUri());
				    	}
			       	}
		       		break;
	            // Groups 14 and 15 both play the track.
	            case 14:
	            	playTrack(listIndex);

	            	Analytics.trackEvent("Audio", "Play", "Audio50894");
	            	break;
	            case 15:
	            	playTrack(listIndex);

	            	Analytics.trackEvent("Audio", "Play", "Audio50894");
		       		break;
	            // Groups 16 and 17 pause or stop only the track that is playing from this
	            // playlist, after resetting the start position and turning resume off.
	            case 16:
		       		if ((audioService != null)
		       				&& (playlist != null)
		       				&& isPlayingPlaylist()
		       				&& playlist.isCurrentIndex(listIndex)) {
		       			audioService.setStartPosition(0);
		       			audioService.setResumeEnabled(false);

                    	Intent intent = new Intent(audioService.getPauseAction(), null,
                    			this, audioService.getClass());
                    	startService(intent);
		       		}
	            	break;
	            case 17:
		       		if ((audioService != null)
		       				&& (playlist != null)
		       				&& isPlayingPlaylist()
		       				&& playlist.isCurrentIndex(listIndex)) {
		       			audioService.setStartPosition(0);
		       			audioService.setResumeEnabled(false);

                    	Intent intent = new Intent(audioService.getStopAction(), null,
                    			this, audioService.getClass());
                    	startService(intent);
		       		}
		       		break;
	            // Resets a track's saved progress to zero, and the playing track is also seeked to
	            // 0. The rows are refreshed only if something was reset.
	            case 18:
	            	if ((audioService != null) && (playlist != null)) {
	            		boolean canResetPlayback;

	            		if (isPlayingPlaylist()
		       					&& playlist.isCurrentIndex(listIndex)) {
		       				// Stop the track and reset its position to zero.
		       				audioService.setStartPosition(0);
		       				audioService.setResumeEnabled(false);
		       				audioService.seekTo(0);
		       				if (cacheService != null) {
				            	cacheService.setProgress(playlist.getUriAt(listIndex), 0);
		       				}

		       				canResetPlayback = true;
		       			}
	            		else if (cacheService != null) {
			            	cacheService.setProgress(playlist.getUriAt(listIndex), 0);

	            			canResetPlayback = true;
	            		}
	            		else {
	            			canResetPlayback = false;
	            		}

	            		if (canResetPlayback) {
	            			BaseAdapter adapter = (BaseAdapter) getListAdapter();
	            			if (adapter != null) {
	            				adapter.notifyDataSetChanged();
	            			}
	            		}
	            	}
	            	break;
	            case 19:
			       	if (playlist != null) {
						AudioItem item2 = playlist.getItem(listIndex);
				    	if (item2 != null) {
				    		// Deleting uses the bound cache service or an intent, like
				    		// downloading.
				    		if (cacheService != null) {
				    			cacheService.delete(item2.getUri());
				    		}
				    		else {
				    			Intent intent = new Intent("dalneNia.bangladesh.AudioCache.action.DELETE", null,
				        				getApplicationContext(), AudioCacheService.class);
				        		intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", item2.getUri());
				        		startService(intent);
				    		}
				    	}
			       	}
	       			break;
	            default:
	                // Unknown groups return here, before selectionOk is set.
	                return super.onContextItemSelected(item);
	        }

	        selectionOk = true;
		}
    	else {
    		selectionOk = super.onContextItemSelected(item);
    	}

        return selectionOk;
	}

    /**
     * Asks SetRingtoneService to set the track at listIndex as the given RingtoneManager type. The
     * checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone is not requested on a device without a phone
     * radio. Each failed check shows a toast and stops.
     */
    private void setRingtone(int listIndex, int type) {
    	String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
		else if (playlist == null) {
        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
		else {
	    	// An invalid index gives null, which leads to the "could not get selected item" toast.
	    	AudioItem audioItem = playlist.isValidIndex(listIndex)
	    			? playlist.getItem(listIndex)
	    			: null;
			if (audioItem != null) {
				if (audioItem.getTrackType().isLiveStream()) {
					Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
				}
				else if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {
			    	Intent intent = new Intent(this, SetRingtoneService.class);
			    	intent.putExtra("dalneNia.bangladesh.SetRingtoneService.AUDIO_ITEM", audioItem);
			    	intent.putExtra("dalneNia.bangladesh.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			    	intent.putExtra("dalneNia.bangladesh.SetRingtoneService.RINGTONE_TYPE", type);

			    	startService(intent);
				}
			}
			else {
	    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
    }

    /**
     * Maps RINGTONE, NOTIFICATION and ALARM to their display strings; any other type throws
     * IllegalArgumentException. Callers here pass only those three types.
     */
    private String ringtoneTypeName(int type) {
    	String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
		    default: {
		        String message = "Invalid type: " + type;
		    	throw new IllegalArgumentException(message);
    		}
		}

    	return typeName;
    }

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is available.
     */
    private boolean isPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * Creates dialog 0 from DialogFactory, dialog 2 for track info and dialog 3 as a cancellable
	 * indeterminate progress dialog; other ids go to the superclass. Managed dialogs are created
	 * once per id and then reused, so the work done for each showing happens in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
	        case 0:
	        	dialog = DialogFactory.createDialog(this);
	        	break;
	        case 2: {
	        	LayoutInflater inflater = LayoutInflater.from(this);
	        	// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
	        	// dialog's views.
	        	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	        	dialog = new AlertDialog.Builder(this)
	        			.setTitle(R.string.track_info_dialog_title)
	        			.setView(trackInfoView)
	        			.setPositiveButton(android.R.string.ok, new DialogClickListener(this))
	        			.setOnCancelListener(new DismissCancelListener(this))
	        			.create();
	            break;
	        }
	        case 3: {
	        	ProgressDialog progressDialog = new ProgressDialog(this);
	        	dialog = progressDialog;
	        	progressDialog.setMessage(getString(R.string.getting_track_info));
	        	progressDialog.setIndeterminate(true);
	        	progressDialog.setOnCancelListener(new TaskCancelListener(this));
	        	break;
	        }
	        default:
	            dialog = super.onCreateDialog(id);
	            break;
		}

        return dialog;
	}

	/**
	 * Refreshes a managed dialog each time it is shown. Dialog 2 gets its track-info sections
	 * filled, dialog 3 starts the fetch that later posts the info, and DialogFactory prepares
	 * dialog 0.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

        if (id == 2) {
        	// Nothing is filled unless showingTrackInfo is set and the view was inflated.
        	if (showingTrackInfo && (trackInfoView != null)) {
		        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
		        if (titleView != null) {
		        	if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
		        		titleView.setText(trackInfoTitle);
		        	}
		        	else {
		        		titleView.setText(getString(R.string.track_has_no_title));
		        	}
		        }

		        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		        View artistLine = trackInfoView.findViewById(R.id.artist_line);
		        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		        // Each section shows its heading, divider line and text only when its value is
		        // non-empty, and hides all three otherwise; the album, year, shoutcast and
		        // description sections repeat this pattern.
		        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
		        	if (artistHeading != null) {
			        	artistHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (artistLine != null) {
			        	artistLine.setVisibility(View.VISIBLE);
		        	}
		        	if (artistTextView != null) {
			            artistTextView.setText(trackInfoArtist);
			            artistTextView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (artistHeading != null) {
			        	artistHeading.setVisibility(View.GONE);
		        	}
		        	if (artistLine != null) {
			        	artistLine.setVisibility(View.GONE);
		        	}

		        	if (artistTextView != null) {
			            artistTextView.setVisibility(View.GONE);
		        	}
		        }

		        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		        View albumLine = trackInfoView.findViewById(R.id.album_line);
		        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
		        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
		        	if (albumHeading != null) {
			        	albumHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (albumLine != null) {
			        	albumLine.setVisibility(View.VISIBLE);
		        	}
		        	if (albumTextView != null) {
			            albumTextView.setText(trackInfoAlbum);
			            albumTextView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (albumHeading != null) {
			        	albumHeading.setVisibility(View.GONE);
		        	}
		        	if (albumLine != null) {
			        	albumLine.setVisibility(View.GONE);
		        	}

		        	if (albumTextView != null) {
			            albumTextView.setVisibility(View.GONE);
		        	}
		        }

		        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		        View yearLine = trackInfoView.findViewById(R.id.year_line);
		        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
		        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
		        	if (yearHeading != null) {
			        	yearHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (yearLine != null) {
			        	yearLine.setVisibility(View.VISIBLE);
		        	}
		        	if (yearTextView != null) {
			            yearTextView.setText(trackInfoYear);
			            yearTextView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (yearHeading != null) {
			        	yearHeading.setVisibility(View.GONE);
		        	}
		        	if (yearLine != null) {
			        	yearLine.setVisibility(View.GONE);
		        	}

		        	if (yearTextView != null) {
			            yearTextView.setVisibility(View.GONE);
		        	}
		        }

		        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
		        	if (shoutcastHeading != null) {
		        		shoutcastHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (shoutcastLine != null) {
		        		shoutcastLine.setVisibility(View.VISIBLE);
		        	}
		        	if (shoutcastTextView != null) {
		        		shoutcastTextView.setText(trackInfoShoutcast);
		        		shoutcastTextView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (shoutcastHeading != null) {
		        		shoutcastHeading.setVisibility(View.GONE);
		        	}
		        	if (shoutcastLine != null) {
		        		shoutcastLine.setVisibility(View.GONE);
		        	}
		        	if (shoutcastTextView != null) {
		        		shoutcastTextView.setVisibility(View.GONE);
		        	}
		        }

		        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
		        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
		        	if (descriptionHeading != null) {
			        	descriptionHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (descriptionLine != null) {
		        		descriptionLine.setVisibility(View.VISIBLE);
		        	}
		        	if (descriptionTextView != null) {
		        		descriptionTextView.setText(trackInfoDescription);
		        		descriptionTextView.setVisibility(View.VISIBLE);

		        		ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		        		if (sv != null) {
		        			// Posted so it runs after this prepare step, once the new description
		        			// text is in the scroll view.
		        			sv.post(new ScrollRunnable3(this, sv));
		        		}
		        	}
		        } else {
		        	if (descriptionHeading != null) {
			        	descriptionHeading.setVisibility(View.GONE);
		        	}
		        	if (descriptionLine != null) {
			        	descriptionLine.setVisibility(View.GONE);
		        	}
		        	if (descriptionTextView != null) {
			        	descriptionTextView.setVisibility(View.GONE);
		        	}
		        }
	        }
        }
        else if (id == 3) {
        	// currentItem was set by the context menu or restored from the saved state.
        	AudioItem item = currentItem;
        	if (item != null) {
        		if (item.getTrackType().isLiveStream()) {
        			// A live stream is fetched as text only when its URI differs from lastHtml;
        			// otherwise the info is posted at once with empty metadata.
        			if (isDifferentFromLastHtml(item.getUri())) {
        				currentItem = item;
        				TrackListener listener = new TrackListener(this, item);
        				AsyncTextTask task = new AsyncTextTask(listener);
        				// pendingTask lets onDestroy cancel the fetch.
        				pendingTask = task;
        				task.execute(item.getUri());
        			}
        			else {
        				postTrackInfo(item, StreamMetadata.empty());
        			}
        		}
        		else {
        			currentItem = item;
        			MetadataCallback callback =
        					new MetadataCallback4(this, item);

        			// Asset tracks are read through a file descriptor opened from the app's
        			// assets; other tracks are fetched by URI.
        			if (item.isAsset()) {
        				MetadataTask task = new MetadataTask(callback);
        				pendingTask = task;
        				try
        				{
        					// The URI may just be the simple file name of the track so prefix it with the
        					// folder path of the current playlist.
        					String uriPath = item.getUri();
        					String playlistPath = playlist.getFolder();
        					// Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null
        					// or empty folder leaves the URI unchanged.
        					if ((playlistPath != null) && !"".equals(playlistPath)) {
        						uriPath = playlistPath + "/" + uriPath;
        					}
        					AssetFileDescriptor afd = this.getAssets().openFd(uriPath);
        					task.execute(afd);
        				}
        				catch (IOException ioe)
        				{
        					// On failure the fetch state is cleared and ErrorInfoRunnable is
        					// posted in place of the info.
        					ioe.printStackTrace();
        					pendingTask = null;
        					currentItem = null;

        					if (handler != null) {
        						handler.post(new ErrorInfoRunnable(this, item));
        					}
        				}
        			}
        			else {
        				AsyncUrlTask task = new AsyncUrlTask(callback);
        				pendingTask = task;
        				task.execute(item.getUri());
        			}
        		}
        	}
        	else {
    	      	// With no item, a toast is posted and the failure is recorded in Analytics.
    	      	if (handler != null) {
    	      		handler.post(new ToastRunnable(this));
    	       	}

    	      	Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
        else if (id == 0) {
        	DialogFactory.prepareDialog(dialog);
        }
	}

	/**
	 * Plays the tapped row: position plus listOffset gives the playlist index, and a negative
	 * result is ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int listIndex = position + listOffset;
		if (listIndex >= 0) {
			playTrack(listIndex);
	       	Analytics.trackEvent("Audio", "Play", "Audio50894");
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Makes trackIndex current, hands the playlist to the service and starts playback with a play
	 * intent carrying TRACK_INDEX. Without a bound service nothing is sent, although the
	 * playlist's current index has still changed. The item is read through the list adapter, so
	 * the adapter must already be set.
	 */
	void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem audioItem = (AudioItem) getListAdapter().getItem(trackIndex);
		if ((audioItem != null) && (audioService != null)) {
 		   	audioService.setPlaylist(playlist);
 		   	audioService.setStartPosition(0);
 		   	audioService.setResumeEnabled(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			startIntent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX",
					trackIndex);
			startService(startIntent);

			// Clearing the view makes the next updateSeekBar refresh the title from the service.
			trackTitleView = null;

			// If the binding is not up yet, the same intent binds it; otherwise the seek bar is
			// updated now.
			if (!serviceBound) {
				bindRequested = true;

				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the playlist to the service again and resumes at the playlist's
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                	audioService.setStartPosition(0);

                	Intent startIntent = new Intent(audioService.getPlayAction(), null,
                			this, audioService.getClass());
                	startIntent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX",
                			(playlist != null) ? playlist.getCurrentIndex() : 0);
                	startIntent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
                	startService(startIntent);
                	Analytics.trackEvent("Audio", "Play", "Audio50894");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                	Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                			this, audioService.getClass());
                	startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                	Intent stopIntent = new Intent(audioService.getStopAction(), null,
                			this, audioService.getClass());
                	startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
            	// When the service plays this playlist, prev and next go to the service; otherwise
            	// only the activity's current index moves and the rows are redrawn.
            	if (isPlayingPlaylist()) {
                	Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                			this, audioService.getClass());
                	startService(prevIntent);
            	}
            	else if (playlist != null) {
   			    	playlist.moveToPrevious();

            		BaseAdapter adapter = (BaseAdapter) getListAdapter();
            		if (adapter != null) {
            			adapter.notifyDataSetChanged();
            		}
            	}
            	else {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
            else if (viewId == R.id.next) {
            	if (isPlayingPlaylist()) {
                	Intent nextIntent = new Intent(audioService.getNextAction(), null,
                			this, audioService.getClass());
                	startService(nextIntent);
            	}
            	else if (playlist != null) {
            		playlist.moveToNext(TrackAdvance.MANUAL);
            		BaseAdapter adapter = (BaseAdapter) getListAdapter();
            		if (adapter != null) {
            			adapter.notifyDataSetChanged();
            		}
            	}
            	else {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
            else if (viewId == R.id.indicator_shuffle_box) {
            	// The shuffle box toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            	if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
            		setPlaylistMode(PlayOrder.SHUFFLE,
            				getString(R.string.audio_shuffle_is_on));
            	}
            	else {
            		setPlaylistMode(PlayOrder.SEQUENTIAL,
            				getString(R.string.audio_shuffle_is_off));
            	}
            }
            else if (viewId == R.id.indicator_repeat_box) {
            	// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            	// for each new mode.
            	RepeatMode mode = getRepeatMode();
            	switch (mode) {
            		case OFF:
            			setRepeatMode(RepeatMode.ONE_TRACK,
            					getString(R.string.repeating_current_song));
                		break;
            		case ONE_TRACK:
                		setRepeatMode(RepeatMode.ALL_TRACKS,
                				getString(R.string.repeating_all_songs));
            			break;
            		case ALL_TRACKS:
                		setRepeatMode(RepeatMode.OFF,
                				getString(R.string.repeat_is_off));
            			break;
            		default:
            			break;
            	}
            }
        }
    }

    /**
     * Applies the play order to both the activity's playlist and the service's, shuffling for
     * SHUFFLE. It then updates the indicator, stores PLAYLIST_MODE and shows a toast only for a
     * non-empty message.
     */
    private void setPlaylistMode(PlayOrder order, String message) {
    	if (playlist != null) {
    		playlist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
    	}

		Playlist playerPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (playerPlaylist != null) {
			playerPlaylist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				// The service's playlist is shuffled only when its order differs from the
				// activity's freshly shuffled one, or when there is no activity playlist, so
				// orders that already agree are not shuffled a second time.
				if ((playlist != null) ? !playerPlaylist.hasSameOrder(playlist) : true) {
					playerPlaylist.shuffle();
				}
			}
		}

    	updateShuffleIndicator(order);

    	SharedPreferences settings;
		settings = getSharedPreferences("dalneNia.bangladesh.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", order.name());
    			// commit stores the value at once for the next getPlaylistMode.
    			editor.commit();
    		}
		}

    	if ((message != null) && (message.length() > 0)) {
    		showToast(message);
    	}
    }

    private void updateShuffleIndicator(PlayOrder order) {
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			Resources resources = getResources();

			switch (order) {
				case SEQUENTIAL:
			        shuffleImage.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
			        shuffleImage.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
	    			shuffleImage.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
    }

    /**
     * Pushes the repeat mode to the service and the playlist, redraws the indicator, stores
     * REPEAT_MODE and shows a toast for a non-empty message.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

    	if (playlist != null) {
    		playlist.setRepeatMode(mode);
    	}

		updateRepeatIndicator(mode);

    	SharedPreferences settings;
		settings = getSharedPreferences("dalneNia.bangladesh.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
		}

    	if ((message != null) && (message.length() > 0)) {
    		showToast(message);
    	}
    }

    private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			Resources resources = getResources();

			switch (mode) {
				case OFF:
					repeatImage.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatImage.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
    }

    /**
     * Reuses one Toast and replaces its text, so a new message takes over the existing toast; null
     * or empty messages show nothing.
     */
    private void showToast(String message) {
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
	 * Asks the playlist manager to save the activity's playlist to Audio50894_playlist.json. The
	 * playlist is placed in the manager's static current slot before the SAVE intent is started.
	 */
	final void savePlaylist() {
   		Intent intent = new Intent("dalneNia.bangladesh.Audio50894.PlaylistManager.action.SAVE",
				null, this, Audio50894_PlaylistManager.class);
   		intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Audio50894_playlist.json");

   		Audio50894_PlaylistManager.setCurrentPlaylist(playlist);

   		startService(intent);
	}

    /**
     * Stores the first visible row and its top pixel offset for populateList's
     * setSelectionFromTop; for example, row 5 scrolled 12 px up gives listIndex 5 and listTop -12.
     * With no child views the offset is 0, and the playlist's player state and current index are
     * stored as well.
     */
    private void savePosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = (v == null) ? 0 : v.getTop();

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
			    editor.putInt("listIndex",  listIndex);
			    editor.putInt("listTop",  listTop);

			    if (playlist != null) {
			    	editor.putString("playerState", playlist.getPlayerState().name());
			    	editor.putInt("currentTrack", playlist.getCurrentIndex());
			    }

			    editor.commit();
			}
		}
	}

	/**
	 * For expandable playlists this reads the manager's last status. After an expansion it expands
	 * again, and after a save it reloads the file with a 24-hour max age; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			ActivityHooks.notifyRestart();

			PlaylistStatus status = Audio50894_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

  		// The list state is held until onResume applies it.
  		listState =	state.getParcelable("listState");
 	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the keys that onCreate reads back; the scroll offset is saved only while the
        // track-info dialog is showing.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // A non-null currentItem marks a track-info fetch in progress.
        if (currentItem != null) {
        	outState.putParcelable("GettingTrackInfo", currentItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
        	View sc = trackInfoView.findViewById(R.id.scrollview);
    		if (sc != null) {
				trackInfoScrollY = sc.getScrollY();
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

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that a configuration change is retaining the instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied once and then dropped, so later resumes keep the user's scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityHooks.notifyResume(this);
	}

	@Override
	protected void onPause() {
		ActivityHooks.notifyPause(this);

		super.onPause();

		// The scroll position is saved on every pause for populateList to restore.
		savePosition();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
	 * the cache task, unbinds the service, unregisters the three receivers and drops the cached
	 * views, so the next onStart binds and registers again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Audio50894_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

	  	// bindRequested counts too, so a bind that is still pending is undone as well.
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

		// The cleared views are looked up again by setTrackTitle and updateSeekBar.
		trackTitleView = null;
		seekBar = null;

		hideProgress();

		ActivityHooks.notifyStop(this);

		Analytics.endScreen(this);
	}

	/**
	 * Stops the blink ticker, cancels any pending track-info task, and releases the service
	 * reference and the background image.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.notifyDestroy(this);

		super.onDestroy();
		progressTicker.stop();

		AudioService service = audioService;

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		currentItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

    @Override
    public void onBackPressed() {
        ActivityHooks.notifyBackPressed(this);

    	super.onBackPressed();
    }

    /**
     * Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)", followed by
     * the URI if it can be shared. An item without a title uses its URI. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            text = audioItem.getTitle();
            // With no title the URI is used alone, without artist, album or year; an item with
            // neither gives an empty result.
            if ((text == null) || (text.length() == 0)) {
            	text = audioItem.getUri();
            	if ((text != null) && (text.length() > 0)) {
            		text = audioItem.getUri();
            	}
            	else {
            		text = "";
            	}
            }
            else {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();

				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);

				// Only the parts that are present are joined with ", "; for example, album "B" and
				// year "1999" without an artist give "Song (B, 1999)".
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";

					if (haveArtist) {
						text += artist;

						if (haveAlbum) {
							text += ", " + album;
						}

						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveAlbum) {
						text += album;

						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveYear) {
						text += year;
					}

					text += ")";
				}

				// The URI is appended after a space only for items with a shareable URI.
				if (audioItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += audioItem.getUri();
				}
            }
        }

        // An empty text returns "" rather than the wrapped string, so callers can detect it and
        // use their own fallback.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the playlist manager to expand the track resources into a playlist. A playlist built
     * with the path, stored modes and owner, but with no tracks set here, goes into the manager's
     * static slot. The EXPAND intent carries the four string-array ids, the file name and
     * SAVE_AFTER_EXPANDING. The spinner then shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    final void expandPlaylist() {
		Intent expandPlaylistIntent
		= new Intent("dalneNia.bangladesh.Audio50894.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio50894_PlaylistManager.class);

		Playlist expandedPlaylist = new PlaylistExpander(this)
			.setPath("Audio50894/playlist_201219_215647_50894")
			.setBuildMode(PlaylistBuildMode.AUTOMATIC)
			.setPlayOrder(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		if (expandedPlaylist != null) {
			Audio50894_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

			expandPlaylistIntent.putExtra(
					"dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio50894_track_files);
			expandPlaylistIntent.putExtra(
					"dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio50894_track_titles);
			expandPlaylistIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio50894_track_descriptions);
			expandPlaylistIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio50894_track_types);

			expandPlaylistIntent.putExtra(
					"dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Audio50894_playlist.json");

			expandPlaylistIntent.putExtra(
					"dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(expandPlaylistIntent);

			showProgress();
		}
		else {
			// If build() gives null, a toast appears and the list is refreshed with the current
			// playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			populateList(getListView());
		}
    }

    /**
     * Asks the manager to load Audio50894_playlist.json no older than maxAgeMillisecs. The
     * receiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED, the latter by calling
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
		Intent savePlaylistIntent = new Intent("dalneNia.bangladesh.Audio50894.PlaylistManager.action.LOAD",
				null, this, Audio50894_PlaylistManager.class);
		savePlaylistIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Audio50894_playlist.json");
		savePlaylistIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(savePlaylistIntent);
    }

    /**
     * Builds a plain-text ACTION_SEND intent. When the service has an item, it uses the service's
     * now-playing text unless that text is empty or equals no_track, plus the item's URI if
     * shareable. Otherwise it describes the activity playlist's current item, and an empty result
     * becomes "listening to" with the app name.
     */
    private Intent createShareIntent() {
    	String text = "";
        if ((audioService != null) && (audioService.getCurrentItem() != null)) {
            String trackTitle = audioService.getNowPlayingText();
            if ((trackTitle != null)
                && (trackTitle.length() > 0)
                && !trackTitle.equals(getString(R.string.no_track))) {
            	text = getString(R.string.listening_to, trackTitle);
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if ((audioItem != null) && audioItem.hasShareableUri()) {
            	if (text.length() > 0) {
            		text += " ";
            	}

            	text += audioItem.getUri();
            }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        	text = buildNowPlayingText(playlist.getCurrentItem());
        }

    	if (text.length() == 0) {
        	text = getString(R.string.listening_to, MenuHelper.getAppName(this, themeId));
        }

    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	shareIntent.setType("text/plain");
    	shareIntent.putExtra(Intent.EXTRA_TEXT, text);

    	return shareIntent;
    }

   	/**
   	 * Shows the spinner in the refresh action, or defers it through progressPending until
   	 * onCreateOptionsMenu finds the item.
   	 */
   	private void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			// Show the progress once the refresh item exists.
			progressPending = true;
		}
  	}

	/**
	 * Removes the spinner and any deferred request, so a pending show is cancelled too.
	 */
	final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}

		progressPending = false;
    }
}
