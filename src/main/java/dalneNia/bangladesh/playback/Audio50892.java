/*
 * Shows one playlist as a list with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound audio service. onCreate builds the playlist from resource arrays
 * or asks the playlist manager to load or expand it; the manager's answer arrives at the playlist
 * receiver, which installs it here. onStart binds the service and registers three receivers, and
 * onStop unregisters them and unbinds, so service events update the screen only while the activity
 * is started. The shuffle and repeat modes live in shared preferences and are copied onto both the
 * activity's playlist and the service's. Context-menu actions set sounds, share, show track info,
 * and download or delete cached tracks.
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
import android.graphics.Color;
import android.media.AudioManager;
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

public class Audio50892 extends SherlockListActivity implements View.OnClickListener {
    private static boolean sFirstLaunch = true;

    private ImageView backgroundImage = null;
    /**
     * The playlist shown on this screen, which the service may or may not be playing;
     * isPlayingPlaylist compares the two. It stays null until it is built in onCreate or delivered
     * by the playlist receiver.
     */
    Playlist playlist = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * The last text passed to setStatusText, kept even when the view is missing. The receivers
     * compare it with the no-track string, and onSaveInstanceState saves it so that onCreate can
     * restore it.
     */
    String statusText = null;
    /**
     * True when the resource arrays describe an expandable playlist. It decides whether onStop
     * saves the playlist and whether onRestart reloads it, and it survives restarts in the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; when false, onCreateOptionsMenu removes the
     * item.
     */
    private boolean needRefreshAction;
    /**
     * The running metadata fetch for the info dialog. onDestroy cancels it, and postTrackInfo
     * clears it when results arrive.
     */
    AsyncTrackTask trackInfoTask = null;
    /**
     * The item whose info is being fetched. It is saved in the instance state so that a restart
     * can resume the fetch from onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem = null;
    /**
     * True while the info dialog is up. onPrepareDialog fills the dialog's fields only when this
     * is set.
     */
    boolean showingTrackInfo = false;
    private View trackInfoView;
    /**
     * Texts shown by the info dialog. For each of these, a null or empty value hides that
     * section's heading, divider and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * A URI that hasNewLastHtml treats as already seen, so a live stream with this URI skips the
     * fetch. The field is volatile so that a write made on one thread is seen by the others.
     */
    volatile String lastBadHtml = null;
    /**
     * Set when showRefreshProgress runs before the menu exists. onCreateOptionsMenu then shows the
     * throbber once it has found the refresh item.
     */
    private boolean progressPending;
    
    /**
     * Prefix for extra keys sent to the services. For example, ".extra.TRACK_INDEX" becomes
     * "dalneNia.bangladesh.extra.TRACK_INDEX".
     */
    private static final String EXTRA_PREFIX = "dalneNia.bangladesh";
    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_SET_CATEGORY = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Sound types passed to SetRingtoneService.
    final static int RINGTONE = 1;
    /**
     * getTypeLabel accepts only RINGTONE (1), NOTIFICATION (2) and ALARM (4) and throws for any
     * other value.
     */
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 4;
    /**
     * -1 means the style has not been resolved yet; onCreate then picks the default index.
     */
    int themeStyle = -1;

    private static HomeAsUpHelper sResourceLookup = new HomeAsUpHelper();

    /**
     * Reloaded from the preferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * A single toast is reused by showToast, which replaces its text on each call.
     */
    private Toast toast = null;

    boolean serviceConnected = false;
    /**
     * Records a bindService call that onStop has not undone yet. Together with serviceConnected it
     * keeps onStart and playTrack from binding twice, and it tells onStop to unbind.
     */
    private boolean bindRequested = false;

    boolean isBoundAudio;
    /**
     * Null until the service is bound, and null again after onDestroy. Code here checks it for
     * null before use, either directly or through isPlayingPlaylist.
     */
    AudioService audioService;
    
    /**
     * These flags gate both adding a context-menu entry and acting on it. Nothing here changes
     * them, so they stay true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private BackgroundTask metadataTask;
    boolean blinkVisible = false;

    /**
     * Created when the activity is constructed on the main thread, so the tasks posted to it run
     * on that thread.
     */
    private final Handler mainHandler = new Handler();

    /** Display rotation when the activity was created. */
    private int lastRotationIndex = -1;
    /**
     * When set, the next refreshListAdapter call with a bound service starts track 0 if the
     * service is idle, and then clears the flag.
     */
    boolean needsPlaylistRefresh;
    /**
     * True between onRetainNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Service connection for managing the service life cycle.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection3(this);
    /**
     * Connection for the cache service. Until it connects, cacheService is null and the download
     * and delete actions fall back to sending intents.
     */
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /* Cache service. */
    AudioCacheService cacheService;
    /** Set while CacheServiceConnection holds the cache service. */
    boolean cacheBound;

    /**
     * Task which updates the seek bar while playing.
     */
    Runnable seekTicker = new ProgressUpdateTask(this);

    /**
     * Blinks the current time while paused.
     */
    ProgressTicker progressTicker = new ProgressTicker(new BlinkTask(this));
    private Audio50892$SetRingtoneReceiver ringtoneReceiver;
    private Audio50892$AudioServiceReceiver audioServiceReceiver;
    /**
     * Added to a list row position to get the playlist index, and subtracted to go from index back
     * to row. Nothing here assigns it, so it stays 0 and rows map one to one.
     */
    private int listOffset;

    TextView currentTimeView;
    ExpandTask pendingPlaylistTask;
    SeekBar seekBar;
    /**
     * List scroll state from the saved bundle. onResume applies it once and then clears it.
     */
    private Parcelable listState;
    private Audio50892$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The cached status view. playTrack and onStop clear it, so setStatusText looks it up again,
     * and updateSeekBar fills in the status text while it is null.
     */
    private TextView trackTitleView;

    /**
     * Builds the share text for an item. With title "Song", artist "Band", no album and year
     * "1999" it gives "Song (Band, 1999)". With album "LP" and no artist it gives "Song (LP,
     * 1999)". A shareable URI is appended after a space. An item without a title uses its URI
     * alone, and a null item gives "".
     */
    private String describeItem(AudioItem item) {
    	String extra = "";
    	if (item != null) {
    		String title = item.getTitle();
    		if (title != null && title.length() > 0) {
    			String band = item.getArtist();
    			String album = item.getAlbum();
    			String year = item.getYear();
    			boolean hasArtist = band != null && band.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			// The parentheses are added only when at least one of artist, album and year is
    			// non-empty, so a bare title stays "Song".
    			if (hasArtist || hasAlbum || hasYear) {
    				title += " (";
    				if (hasArtist) {
    					title += band;
    					if (hasAlbum) {
    						title += ", " + album;
    					}
    					if (hasYear) {
    						title += ", " + year;
    					}
    				} else {
    					if (hasAlbum) {
    						title += album;
    						if (hasYear) {
        						title += ", " + year;
        					}
    					} else {
    						if (hasYear) {
        						title += year;
        					}
    					}
    				}
    				title += ")";
    			}
    			extra += title;
    			// A shareable URI is added only after a titled item, because an untitled item
    			// already uses its URI as the whole text.
    			if (item.hasShareableUri()) {
    				if (extra.length() > 0) {
    					extra += " ";
    				}
    				extra += item.getUri();
    			}
    		} else {
    			title = item.getUri();
    			if (title != null && title.length() > 0) {
    				extra += item.getUri();
    			}
    		}
    	}
    	// The text is wrapped in the listening_to string. An empty result stays "", so the callers
    	// can fall back to naming the app.
    	return (extra.length() > 0) ? getString(R.string.listening_to, extra) : "";
    }
    
    /**
     * Sends the item at position to the ringtone service as the given sound type, after several
     * checks. External storage must be mounted, the playlist and the item must exist, and the item
     * must not be a live stream. A ringtone also needs a phone radio, while notification and alarm
     * sounds do not. Each failed check shows a long toast instead.
     */
    private void setAsSound(int position, int type) {
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	if (playlist != null) {
				AudioItem item = null;
				// An index outside the playlist leaves item null, which leads to the "could not
				// get item" toast rather than an exception.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						// Live streams can't be set as sounds.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (hasPhoneRadio() || type != RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(EXTRA_PREFIX + ".SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(EXTRA_PREFIX + ".SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra(EXTRA_PREFIX + ".SetRingtoneService.RINGTONE_TYPE", type);
						// The item, its playlist folder and the sound type go to the ringtone
						// service. Its answer comes back through ringtoneReceiver.
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else {
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        			getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Asks the manager to load the saved playlist file. maxAge is given in milliseconds: onCreate
     * and onRestart pass 86400000 (one day), and onCreate passes 0 when track info was showing or
     * being fetched.
     */
    private void startPlaylistLoad(long maxAge) {
    	// The playlist manager broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// when finished.
		Intent load = new Intent(
				"dalneNia.bangladesh.Audio50892.PlaylistManager.action.LOAD", null, this,
				Audio50892_PlaylistManager.class);
		load.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME",
				"Audio50892_playlist.json");
		load.putExtra("dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
    }
    
    /**
     * Creates the adapter on the first call and after that only swaps in the current playlist. It
     * then restores the list position stored by savePosition. A null list makes the whole call do
     * nothing.
     */
    void refreshListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio50892));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if(playlistAdapter != null){
					playlistAdapter.setPlaylist(playlist);
				}
			}
			
			// Now we can restore the list position.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int lastIndex = prefs.getInt("listIndex", 0);
				int lastListTop = prefs.getInt("listTop", 0);
				ListView listView = getListView();
				// The saved row index and its pixel offset from the top. With nothing saved, both
				// are 0 and the list opens at its top.
				listView.setSelectionFromTop(lastIndex, lastListTop);
			}
			
			// Start playing if requested.
			if (needsPlaylistRefresh && playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean isPlaying = playlist.isSamePlaylist(currentPlaylist);
				
				// If service is idle, always start at the beginning of the playlist
				if (audioService.getCurrentItem() == null || (audioService.isStopped() && !isPlaying)) {
					playTrack(0);
				}
				
				needsPlaylistRefresh = false;
			}
		}
	}

    /**
     * Fills the track info fields from the item and its stream metadata.
     */
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
    	// empty() is compared by identity, so only that shared instance counts as having no
    	// metadata.
    	if (metadata != null && metadata != StreamMetadata.empty()) {
    		String newline = System.getProperty("line.separator");
    		// With a song title, the track title and the song are separated by a blank line:
    		// "Radio", two line separators, then "Tune".
    		if (metadata.getSongTitle().length() > 0) {
    			trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
    		} else {
    			trackInfoTitle = item.getTitle();
    		}
    		// A status of 0 reads as offline and any other value as online. The listener counts,
    		// the peak, the maximum and the bitrate follow, each on its own line.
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
    	// Artist, album and year are always cleared, so the dialog hides those three sections for
    	// fetched info.
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = item.getDescription();
    }
    
    private void updateShuffleIndicator(PlayOrder mode) {
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Any order other than SHUFFLE shows the off icon.
			switch (mode) {
			case SHUFFLE: {
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			}
			case SEQUENTIAL:
			default: {
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
			}
		}
	}
    
    /**
     * Applies the order to the activity's playlist and to the service's playlist, stores it in
     * preferences, updates the icon and shows the toast if one is given. A null or empty
     * toastString shows nothing, which is what the menu items pass.
     */
    private void setPlaylistMode(PlayOrder newMode, String toastString) {
    	if (playlist != null) {
    		playlist.setPlayOrder(newMode);
	    	// Choosing SHUFFLE reorders the list at once, while returning to SEQUENTIAL only sets
	    	// the order.
	    	if (newMode == PlayOrder.SHUFFLE) {
	    		playlist.shuffle();
	    	}
    	}
    	Playlist newCurrentPlaylist = null;
    	if (audioService != null) {
    		newCurrentPlaylist = audioService.getPlaylist();
    	}
    	if (newCurrentPlaylist != null) {
    		newCurrentPlaylist.setPlayOrder(newMode);
    		if (newMode == PlayOrder.SHUFFLE) {
    			// The service's copy is reshuffled only when its order differs from the activity's
    			// playlist, or when there is no activity playlist. A copy already in the same
    			// order, such as the same object, is therefore not shuffled twice.
    			if (playlist != null ? !newCurrentPlaylist.hasSameOrder(playlist) : true) {
    				newCurrentPlaylist.shuffle();
    			}
    		}
    	}
		updateShuffleIndicator(newMode);
    	SharedPreferences prefs = getSharedPreferences("dalneNia.bangladesh.AudioActivity", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", newMode.name());
    			// commit writes synchronously, so getPlaylistMode reads the new value back from
    			// the same preferences file straight away.
    			editor.commit();
    		}
    	}
    	if (toastString != null && toastString.length() > 0) {
    		showToast(toastString);
    	}
    }

    private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// Any mode not listed shows the off icon, the same as OFF.
			switch (mode) {
			case OFF: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
			case ONE_TRACK: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			}
			case ALL_TRACKS: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			}
			default: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
			}
		}
	}
    
    /**
     * Unlike the shuffle setter, this passes the mode to the service's own setter instead of to
     * the service's playlist. It then stores the mode and updates the icon like setPlaylistMode.
     */
    private void setRepeatMode(RepeatMode newMode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}
		updateRepeatIndicator(newMode);
    	SharedPreferences prefs = getSharedPreferences("dalneNia.bangladesh.AudioActivity", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", newMode.name());
    			editor.commit();
    		}
    	}
    	if (toastString != null && toastString.length() > 0) {
    		showToast(toastString);
    	}
    }

    void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is shown. Pause shows only when playing is true and the
		// service holds this playlist, and play shows otherwise.
		boolean show = playing && isPlayingPlaylist();
		// Enable and disable show/hide buttons as necessary.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

    /**
     * Returns true if the item with the given URI has been cached.
     */
    boolean isCached(String uri) {
    	// This is evaluated left to right, so a missing cache service or an empty URI returns
    	// false before any file is checked.
    	return cacheService != null && uri != null && uri.length() > 0
    			&& new File(cacheService.getFilePath(uri)).exists();
    }

    /**
	 * Returns true if new lastHtml is non-null and does not equal lastBadHtml.
	 * 
	 * @param html The new item.
	 * @return Whether the given HTML is new.
	 */
	boolean hasNewLastHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Makes position the current index, hands the playlist to the service and sends a play intent
	 * for that index. It also binds when the service is not connected yet. Without a bound service
	 * only the index changes.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		// The item is fetched through the list adapter. A null item skips playback, but the
		// current index has already moved.
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(0);
			audioService.setResumeEnabled(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(EXTRA_PREFIX + ".extra.TRACK_INDEX", position);
			startService(intent);
			// Cleared so that the next status update looks the view up again.
			trackTitleView = null;
			// The play intent is sent either way. The bind here covers the case where onStart has
			// not bound yet or onStop has unbound.
			if (!serviceConnected) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				// When the service is already bound, the seek bar refreshes now and starts the
				// one-second ticker if the service is playing.
				updateSeekBar();
			}
		}
	}

	/**
	 * Moves the current track of the service's playlist over to the new playlist
	 * and hands the new playlist to the service.
	 */
	void replaceServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// When the service already holds the activity's playlist (by equals), the index
				// search is skipped and only the player state is copied over.
				if (!servicePlaylist.equals(playlist)) {
					// A different playlist (by isSamePlaylist) is left alone. The method returns
					// without handing newPlaylist to the service.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the playing track: by index, else by item, else by URI.
					int oldIndex = servicePlaylist.getCurrentIndex();
					// An index of -1, or an index whose item is not the one playing, starts a
					// search in the new playlist, first by item and then by URI. For example, if
					// old index 3 no longer matches and the playing item sits at 5 in the new
					// list, then 5 becomes current.
					if (oldIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(oldIndex),
							audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							oldIndex = newPlaylist.indexOf(playingItem);
							if (oldIndex == -1) {
								oldIndex = newPlaylist.indexOfUri(playingItem.getUri());
							}
						} else {
							oldIndex = -1;
						}
					}
					// An index that was not found (-1) leaves the new playlist's current index as
					// it was.
					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				// Runs whenever the service had a playlist, so the new list shows the service's
				// current state.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service had no playlist at all, in which case newPlaylist is
			// simply installed.
			audioService.setPlaylist(newPlaylist);
			audioService.setPlayerType(0);
		}
	}

	/**
	 * Called when a metadata fetch ends. It clears the fetch fields and posts TrackInfoValidTask
	 * to the main thread, where the dialog is updated.
	 */
	void postTrackInfo(AudioItem item, StreamMetadata metadata) {
		trackInfoTask = null;
	    pendingTrackInfoItem = null;
	    if (mainHandler != null) {
	    	mainHandler.post(new TrackInfoValidTask(this, item, metadata));
	    }
	}

	private void showToast(String message) {
		// A null or empty message shows nothing and does not create the toast.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private String getTypeLabel(int type) {
		String label = "";
		switch (type) {
		case RINGTONE: {
			label = getString(R.string.ringtone);
			break;
		}
		case NOTIFICATION: {
			label = getString(R.string.notification_sound);
			break;
		}
		case ALARM: {
			label = getString(R.string.alarm_sound);
			break;
		}
		default: {
			// Only the three sound-type constants are valid; any other value is a caller error.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return label;
	}

	private TextView totalTimeView;

    private void setTotalTimeText(String totalTime) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(totalTime);
    	}
    }
    /**
     * The view is looked up once and cached. stopProgressBlink does nothing until this has set
     * currentTimeView.
     */
    final void setCurrentTimeText(String currentTime) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(currentTime);
    	}
    }
    
    /**
     * Builds a playlist with the current modes and publishes it as the manager's current playlist.
     * It then asks the manager to fill that playlist from the resource arrays, and shows the
     * throbber. The playlist receiver later installs the result through
     * seekAndReplaceCurrentTrack.
     */
    final void expandPlaylist() {
		Intent first = new Intent(
				"dalneNia.bangladesh.Audio50892.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio50892_PlaylistManager.class);
		
		// Build the playlist with the current shuffle and repeat modes.
		Playlist newPlaylist = new PlaylistExpander(this)
			.setPath("Audio50892/playlist_201219_215647_50892")
			.setBuildMode(PlaylistBuildMode.AUTOMATIC)
			.setPlayOrder(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		if (newPlaylist != null) {
			// Set before the request is sent. The receiver's seekAndReplaceCurrentTrack later
			// reads it back through getCurrentPlaylist.
			Audio50892_PlaylistManager.setCurrentPlaylist(newPlaylist);
			
			first.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio50892_track_files);
			first.putExtra("dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio50892_track_titles);
			first.putExtra("dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio50892_track_descriptions);
			first.putExtra("dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio50892_track_types);
			first.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME",
					"Audio50892_playlist.json");
			// Asks for the file to be saved once expansion ends, which is why onStop does not save
			// while an expansion is running.
			first.putExtra("dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(first);
			showRefreshProgress();
		} else {
			// If the build fails, the list is redrawn with whatever playlist the activity already
			// has.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}
    
    final void setStatusText(String text) {
    	// The text is stored even when the view is missing, so the saved state and the receivers'
    	// checks still see it.
    	statusText = text;
    	if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
    	if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
    }
    
    final RepeatMode getRepeatMode() {
    	RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("dalneNia.bangladesh.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
        	// The default is OFF when nothing is stored. valueOf throws IllegalArgumentException
        	// if the stored name is not a RepeatMode constant.
        	mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
        	if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
        }
        return mode;
	}
    
    final PlayOrder getPlaylistMode() {
    	PlayOrder mode = null;
	    SharedPreferences prefs = getSharedPreferences("dalneNia.bangladesh.AudioActivity", Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	// The default is SEQUENTIAL when nothing is stored. valueOf throws if the stored name
	    	// is not a PlayOrder constant.
	    	mode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE",
	    			PlayOrder.SEQUENTIAL.name()));
	    }
	    if (mode == null) {
	    	if (playlist != null) {
				mode = playlist.getPlayOrder();
			} else if (audioService != null) {
				mode = audioService.getPlayOrder();
			} else {
				mode = PlayOrder.SEQUENTIAL;
			}
	    }
	    return mode;
	}

    /**
     * Stores the first visible row and its top offset for refreshListAdapter, and also the
     * playlist's player state and current index.
     */
    private void savePosition() {
		int firstIndex = getListView().getFirstVisiblePosition();
		int offset;
		
		View topView = getListView().getChildAt(0);
		if (topView != null) {
			// getTop is negative when the first row is partly scrolled off. setSelectionFromTop
			// takes that same value back, so the exact scroll is restored.
			offset = topView.getTop();
		} else {
			offset = 0;
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstIndex);
				editor.putInt("listTop", offset);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
    
    /**
     * True only when a service is bound and its playlist isSamePlaylist as this activity's. The
     * receivers and the controls use this to decide whether service events concern this screen.
     */
    final boolean isPlayingPlaylist() {
		boolean playing = false;
		
		if (audioService != null && playlist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(currentPlaylist)) {
				playing = true;
			}
		}
		return playing;
	}
    
    private boolean hasPhoneRadio() {
		boolean fitting = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a radio, so ringtones are refused only when
		// PHONE_TYPE_NONE is reported.
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			fitting = true;
		} 
		return fitting;
	}

    /**
     * Prefers the service's now-playing text and shareable URI once the service is prepared, and
     * otherwise describes the playlist's current item. If neither gives any text, the message
     * names the app. For example, a prepared service playing "Tune" whose item has no shareable
     * URI gives listening_to("Tune").
     */
    private Intent createShareIntent() {
		String shareSubject = "";

		if (audioService != null && audioService.isPrepared()) {
			// On streams and Shoutcast, get the real name of the track.
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 &&
				!nowPlaying.equals(getString(R.string.no_track))) {
				shareSubject += getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasShareableUri()) {
				if (shareSubject.length() > 0) {
					shareSubject += " ";
				}
				shareSubject += item.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				shareSubject = describeItem(currentItem);
			}
		}
		if (shareSubject.length() == 0) {
			shareSubject = getString(R.string.listening_to, 
					MenuHelper.getAppName(this, themeStyle));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
		return intent;
	}

    private void showRefreshProgress() {
		// Before onCreateOptionsMenu has found the refresh item, the request is recorded in
		// progressPending and repeated there.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

    final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Also drops any request still waiting for the menu.
		progressPending = false;
	}

    void updateIndicators() {
    	updateShuffleIndicator(getPlaylistMode());
    	updateRepeatIndicator(getRepeatMode());
    }

    void resetSeekBar() {
    	// The bar is looked up only when it is null, unlike updateSeekBar, which looks it up every
    	// time.
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setCurrentTimeText("0:00");
    }

    void stopProgressBlink() {
    	// Does nothing, not even stopping the ticker, until currentTimeView has been looked up.
    	// Afterwards it leaves the label visible.
    	if (progressTicker != null && currentTimeView != null) {
    		progressTicker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    void startProgressBlink() {
    	if (progressTicker != null) {
    		progressTicker.start();
    	}
    }

    final void updateSeekBar() {
		// Looked up on every call because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist. Otherwise it is
			// disabled and keeps its old progress.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					// The maximum is the raw duration, so progress and position use the same
					// units.
					seekBar.setMax(duration);

					if (trackTitleView == null) {
						setStatusText(audioService.getNowPlayingText());
					}	
					int position = audioService.getPosition();
					// -1 from getPosition means there is no position yet, so the bar and the label
					// go to zero.
					if (position != -1) {
						int seconds = position;
						seekBar.setProgress(seconds);
						setCurrentTimeText(TimeFormatter.formatTime(seconds));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					// The duration is read again for the total label, and -1 shows "0:00".
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.formatTime(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Schedules seekTicker to run after 1000 ms, and only while the service is
						// actually playing.
						seekBar.postDelayed(seekTicker, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener bound to this activity is set on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

    /**
     * Publishes the activity's playlist as the manager's current playlist before sending SAVE, so
     * the request goes out with this playlist as the shared one.
     */
    final void savePlaylist() {
    	Intent save = new Intent("dalneNia.bangladesh.Audio50892.PlaylistManager.action.SAVE", null, this, Audio50892_PlaylistManager.class);
    	save.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Audio50892_playlist.json");
    	Audio50892_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(save);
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
     * Click listener which responds to the buttons.
     */
    @Override
    public void onClick(View v) {
    	if (v != null) {
	    	int id = v.getId();
	    	if (id == R.id.play) {
	    		if (audioService != null) {
	    			// Play hands the activity's playlist to the service and resumes at its current
	    			// index, or at 0 when there is no playlist.
	    			audioService.setPlaylist(playlist);
	    			audioService.setPlayerType(0);
	    			Intent intent = new Intent(audioService.getPlayAction(), null, this,
	    					audioService.getClass());
	    			intent.putExtra(EXTRA_PREFIX + ".extra.TRACK_INDEX",
	    					playlist != null ? playlist.getCurrentIndex() : 0);
	    			intent.putExtra(EXTRA_PREFIX + ".extra.PLAYER_TYPE", 0);
	    			startService(intent);
	    			Analytics.trackEvent("Audio", "Play", "Audio50892");
	    		}
	    	} else if (id == R.id.pause) {
	    		if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
	    	} else if (id == R.id.stop) {
	    		if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
	    	} else if (id == R.id.prev) {
	    		// With the service playing this playlist, previous goes through the service.
	    		// Otherwise only the activity playlist's index moves and the list redraws to show
	    		// it.
	    		if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
				}
	    	} else if (id == R.id.next) {
	    		if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						// MANUAL marks this as a user step rather than an automatic advance at the
						// end of a track.
						playlist.moveToNext(TrackAdvance.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
				}
	    	} else if (id == R.id.indicator_shuffle_box) {
	    		PlayOrder mode = getPlaylistMode();
	    		// Shuffle toggles between the two orders. Any order other than SEQUENTIAL switches
	    		// back to SEQUENTIAL.
	    		if (mode == PlayOrder.SEQUENTIAL) {
	    			setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		} else {
	    			setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
	    	} else if (id == R.id.indicator_repeat_box) {
	    		RepeatMode mode = getRepeatMode();
	    		// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
	    		// at each step.
	    		switch (mode) {
	    		case OFF: {
	    			setRepeatMode(RepeatMode.ONE_TRACK,
	    					getString(R.string.repeating_current_song));
	    			break;
	    		}
	    		case ONE_TRACK: {
	    			setRepeatMode(RepeatMode.ALL_TRACKS,
	    					getString(R.string.repeating_all_songs));
	    			break;
	    		}
	    		case ALL_TRACKS: {
	    			setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	    			break;
	    		}
	    		default:
	    			break;
	    		}
	    	}
    	}
    }


    /**
     * Handle clicks on a context menu.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	// The item id is the list position given in onCreateContextMenu, and the group id picks
    	// the action. Adding listOffset turns the position into a playlist index.
    	int itemId = item.getItemId();
    	boolean doNotCallSuperHandler = false;
    	
    	// An id of -1, or a group not handled below, goes to the superclass. Every handled group
    	// returns true.
    	if (itemId != -1) {
	    	itemId += listOffset; 
	    	switch (item.getGroupId()) {
	    	case 1: {
	    		if (ringtoneMenuEnabled) {
	    			setAsSound(itemId, RINGTONE);
	    		}
	    		break;
	    	}
	    	case 2: {
	    		if (notificationMenuEnabled) {
	    			setAsSound(itemId, NOTIFICATION);
	    		}
	    		break;
	    	}
	    	case 3: {
	    		if (alarmMenuEnabled) {
	    			setAsSound(itemId, ALARM);
	    		}
	    		break;
	    	}
	    	
	    	case 4:
	    		if (shareMenuEnabled) {
		    		Intent shareIntent = null;
		    		if (playlist != null) {
			    		AudioItem currentItem = playlist.getItem(itemId);
						if (currentItem != null) {
							String shareSubject = describeItem(currentItem);
							if (shareSubject.length() == 0) {
								shareSubject = getString(
										R.string.listening_to,
										MenuHelper.getAppName(this, themeStyle));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
						} else {
			    			Toast.makeText(this, R.string.error_could_not_get_selected_item,
			    					Toast.LENGTH_LONG).show();
			    		}
			    	} else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
		    		if (shareIntent != null) {
		    			startActivity(shareIntent);
		    		}
	    		}
	    		break;

	    	// Group 6 only records the item and opens the progress dialog. onPrepareDialog starts
	    	// the actual fetch.
	    	case 6: {
	    		if (playlist != null) {
	    			AudioItem currentItem = playlist.getItem(itemId);
	    			if (currentItem != null) {
	    				currentItem.getTrackType().isLiveStream();
		    			pendingTrackInfoItem = currentItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
	    			}
	    		}
	    		break;
	    	}
	    	
	    	// Groups 11 and 12 both download a downloadable item that is not a live stream. The
	    	// last startDownload flag and the AUTOPLAY extra are true for 11 and false for 12.
	    	case 11: {
	    		if (playlist != null) {
	    			AudioItem item2 = playlist.getItem(itemId);
	    			if (item2 != null && item2.isDownloadable() && !item2.getTrackType().isLiveStream()) {
		    			if (cacheService != null) {
		    				cacheService.startDownload(item2.getUri(), false, true);
		    			} else {
		    				// Queue the download with the cache service.
		    				Intent intent = new Intent(
		    						"dalneNia.bangladesh.AudioCache.action.DOWNLOAD", null,
		    						getApplicationContext(), AudioCacheService.class);
		    				intent.putExtra(EXTRA_PREFIX + ".extra.FROM_URI", item2.getUri());
		    				intent.putExtra(EXTRA_PREFIX + ".extra.AUTOPLAY", true);
		    				startService(intent);
		    			}
		    			Analytics.trackEvent("Audio", "Play", "Audio50892");
	    			}
	    		}
	    		
	    		break;
	    	}
	    		
	    	case 12: {
	    		if (playlist != null) {
	    			AudioItem item2 = playlist.getItem(itemId);
	    			if (item2 != null && item2.isDownloadable() && !item2.getTrackType().isLiveStream()) {
		    			if (cacheService != null) {
		    				cacheService.startDownload(item2.getUri(), false, false);
		    			} else {
		    				Intent intent = new Intent(
		    						"dalneNia.bangladesh.AudioCache.action.DOWNLOAD", null,
		    						getApplicationContext(), AudioCacheService.class);
		    				intent.putExtra(EXTRA_PREFIX + ".extra.FROM_URI", item2.getUri());
		    				intent.putExtra(EXTRA_PREFIX + ".extra.AUTOPLAY", false);
		    				startService(intent);
		    			}
	    			}
	    		}
	    		break;
	    	}
	    			
	    	// Cancelling needs a connected cache service; without one this does nothing, as there
	    	// is no intent fallback.
	    	case 13: {
	    		if (playlist != null) {
	    			if (cacheService != null) {
	    				AudioItem item2 = playlist.getItem(itemId);
	    				if (item2 != null) {
		    				cacheService.cancelDownload(item2.getUri());
		    			}
	    			}
	    		}
	    		break;
	    	}
	    	
	    	// Groups 14 and 15 both play the row's track and log the same analytics event.
	    	case 14: {
	    		playTrack(itemId);
    			Analytics.trackEvent("Audio", "Play", "Audio50892");
	    		break;
	    	}
	    	
	    	case 15: {
	    		playTrack(itemId);
	    		
    			Analytics.trackEvent("Audio", "Play", "Audio50892");
	    		break;
	    	}
	    	
	    	// Groups 16 and 17 pause or stop only when the row is the current track of the
	    	// playlist the service is playing. Other rows are ignored.
	    	case 16: {
	    		if (audioService != null) {
	    			if (playlist != null) {
	    				Playlist currentPlaylist = audioService.getPlaylist();
	    				if (playlist.isSamePlaylist(currentPlaylist)) {
		    				if (playlist.isCurrentIndex(itemId)) {
			    				audioService.setPlayerType(0);
				    			audioService.setResumeEnabled(false);
				    			Intent intent = new Intent(audioService.getPauseAction(),
				    					null, this, audioService.getClass());
				    			startService(intent);
				    		}
		    			}
	    			}
	    		}
	    		break;
	    	}
	    	
	    	case 17: {
	    		// Stop playback
	    		if (audioService != null) {
	    			if (playlist != null) {
	    				Playlist currentPlaylist = audioService.getPlaylist();
	    				if (playlist.isSamePlaylist(currentPlaylist)) {
	    					if (playlist.isCurrentIndex(itemId)) {
		    					audioService.setPlayerType(0);
		    					audioService.setResumeEnabled(false);
		    					Intent intent = new Intent(audioService
		    							.getStopAction(), null, this, audioService.getClass());
		    					startService(intent);
			    			}
	    				}
	    			}
		    	}
	    		break;
	    	}
	    	
	    	// Group 18 rewinds the row to 0 if it is the current track being played. When the
	    	// cache service is connected it also resets that row's cached status to 0, whether or
	    	// not the row is current. The list redraws whenever anything changed.
	    	case 18: {
	    		if (audioService != null) {
	    			boolean refresh = false;
	    			if (playlist != null) {
		    			Playlist currentPlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(itemId)) {
		    				audioService.setPlayerType(0);
		    				audioService.setResumeEnabled(false);
		    				audioService.seekTo(0);
		    				refresh = true;
		    				if (cacheService != null) {
				    			cacheService.setTrackStatus(playlist.getUriAt(itemId), 0);
				    		}
		    			} else if (cacheService != null) {
			    			cacheService.setTrackStatus(playlist.getUriAt(itemId), 0);
			    			refresh = true;
			    		}
	    			
		    			if (refresh) {
				    		BaseAdapter adapter = (BaseAdapter)getListAdapter();
				    		if (adapter != null) {
				    			adapter.notifyDataSetChanged();
				    		}
		    			}
	    			}
	    		}
	    		break;
	    	}
	    	
	    	// Group 19 deletes the cached file directly, or sends a DELETE intent when the cache
	    	// service is not connected.
	    	case 19: {
	    		// Delete a cached item.
	    		if (playlist != null) {
	    			AudioItem item2 = playlist.getItem(itemId);
	    			if (item2 != null) {
			    		if (cacheService != null) {
			    			cacheService.deleteItem(item2.getUri());
			    		} else {
			    			// Queue a deletion task for the item's URI.
			    			Intent intent = new Intent(
			    					"dalneNia.bangladesh.AudioCache.action.DELETE", null,
			    					getApplicationContext(), AudioCacheService.class);
				    		intent.putExtra(EXTRA_PREFIX + ".extra.FROM_URI", item2.getUri());
				    		startService(intent);
			    		}
	    			}
	    		}
	    		break;
	    	}
	    	
	    	default:
	    		doNotCallSuperHandler = true;
	    	}
    	} else {
    		doNotCallSuperHandler = true;
    	}
    	
    	if (doNotCallSuperHandler) {
    		return super.onContextItemSelected(item);
    	} else {
    		return true;
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Inflates the controls and wires their listeners, then gets the playlist in one of three
        // ways. It loads through the manager when the resource arrays are expandable, and builds
        // it straight from them otherwise. If the manager is already busy, it waits for the
        // manager's broadcasts.
        setContentView(R.layout.audio_list);
        
        // Add the music controls
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
	        vs.setLayoutResource(R.layout.music_controls);
	        // No id for the inflated view.
	        vs.setInflatedId(View.NO_ID);
	        View updatedView = vs.inflate();
	        if (updatedView == null) {
	        	// Hide!
	        	vs.setVisibility(View.GONE);
	        } else {
	            TextView statusText = (TextView)updatedView.findViewById(R.id.track_title);
	            if (statusText != null) {
		            try {
	            		// parseColor throws IllegalArgumentException for a bad color string, and
	            		// the catch leaves the layout's color in place.
	            		statusText.setTextColor(Color.parseColor("#696969"));
	            	} catch (IllegalArgumentException e) {
	            		// Simply leave unaltered.
	                }
	            }
	        }
        }
        
        // The buttons may already be cached, so each one is looked up only while it is null.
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
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
        	shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
        	repeatBox.setOnClickListener(this);
        }

        Analytics.initialize(this);
        
        if (themeStyle == -1) {
	        themeStyle = MenuHelper.resolveDefaultIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
			MenuHelper.configureActionBar(actionBar, false,
					sResourceLookup.shouldUseHomeAsUp(this, "button_grid"));
			MenuHelper.applyDefaultActivity(this, actionBar, themeStyle);
        }
        
        ListView listView = getListView();
        // The context menu is registered only for the list, so onCreateContextMenu always receives
        // the list's AdapterContextMenuInfo.
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView)findViewById(
        		R.id.background_image);
    	if (backgroundImage != null) {
    		ImageLoader2.loadImage(backgroundImage,
    				getResources(), R.drawable.audio50892_background_image);   		
    	}
    	
        // True when the saved state held an info fetch in progress or a showing info dialog.
        boolean trackInfoRestored = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// The key must match onSaveInstanceState exactly, spelling included.
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	String restoredMessage = "got mLastBad7Html: " + lastBadHtml;
        	pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	trackInfoRestored = pendingTrackInfoItem != null ? true : showingTrackInfo;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); 
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setStatusText(statusText);
        	}
        	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared before any refreshListAdapter call, so building the list does not start
        // playback.
        needsPlaylistRefresh = false;
        // The manager is asked first, so a restart during a load does not send a second request.
        if (!Audio50892_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio50892_track_types,
					R.array.Audio50892_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;
        		// One day (86,400,000 ms) normally, or 0 when track info is showing or being
        		// fetched.
        		long maxAge = !showingTrackInfo && !trackInfoRestored ? 86400000L : 0L;
        		startPlaylistLoad(maxAge);
        	} else {
        		// Not expandable: build the playlist from the resource arrays.
        		Playlist currentPlaylist = new PlaylistExpander(this)
        		.setPath("Audio50892/playlist_201219_215647_50892")
	    			.setTracks(this,
			    		R.array.Audio50892_track_files,
			    		R.array.Audio50892_track_titles,
			    		R.array.Audio50892_track_descriptions,
			    		R.array.Audio50892_track_types)
	    			.setBuildMode(PlaylistBuildMode.AUTOMATIC)
	    			.setPlayOrder(getPlaylistMode())
	    			.setRepeatMode(getRepeatMode())
	    			.setOwner(getClass().getName())
	    			.build();
        		// The non-expandable path sets the playlist at once and fills the list, with no
        		// broadcast involved.
        		playlist = currentPlaylist;
        		refreshListAdapter(listView);
        	}
    	} else {
    		// The playlist manager is already running; its broadcasts will
    		// deliver the playlist.
            if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(this,
    					R.array.Audio50892_track_types,
    					R.array.Audio50892_track_files);
    	    	// Only on a fresh start; after a restart, the saved NeedRefreshAction and
    	    	// PlaylistIsExpandable values are kept.
    	    	needRefreshAction = playlistExpandable;
            }
    		if (Audio50892_PlaylistManager.isLoadingOrExpanding(this)) {
    			// Show throbber etc.
    			showRefreshProgress();
    		}
    	}
        
        // Hardware volume keys adjust the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		ActivityHooks.attachRootView(this, (LinearLayout)findViewById(R.id.contentLayout));
    	ActivityThemer.applyTheme(this);
    	
    	// Initial value.
    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
    		lastRotationIndex = display.getRotation();
    	}
    }
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Each entry's id is the raw list position, and onContextItemSelected adds listOffset
		// again. Only rows at a valid playlist index get entries, the track-info entry also needs
		// a non-null item, and the ringtone entry needs a phone radio.
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		int position = info.position + listOffset;
		AudioItem currentItem = null;
		if (playlist != null && playlist.isValidIndex(position)) {
			currentItem = playlist.getItem(position);
			if (currentItem != null) {
				menu.setHeaderTitle(currentItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneRadio()) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		// Each dialog is built once per id, and onPrepareDialog fills it before every showing.
		Dialog result = null;
		AlertDialog.Builder builder;
        switch(id) {
	        case DIALOG_SET_CATEGORY:
	            result = DialogFactory.createDialog(this);
	            break;
	        case DIALOG_TRACK_INFO:
				AlertDialog trackInfoDialog = null;
				builder = new AlertDialog.Builder(this);
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok,
						new DialogClickClearFlag(this));
				builder.setOnCancelListener(new DialogCancelClearFlag(this));
				trackInfoDialog = builder.create();
				result = trackInfoDialog;	            
	        	break;
	        case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				result = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new CancelTrackInfoCancelListener(this));
				break;
	        default:
	            result = super.onCreateDialog(id);
	            break;
        }
        return result;
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Set up the share intent.
		if (shareActionEnabled) {
			MenuItem shareItem = (MenuItem) menu.findItem(R.id.share);
			if (shareItem != null) {
				// The provider receives the intent built at menu creation, and
				// onPrepareOptionsMenu does not rebuild it.
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.a("share_history.xml");
					shareProvider.a(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		MenuHelper.inflateMenuItems(inflater, menu);

		// refreshMenuItem stays null when no refresh action is needed, and then
		// showRefreshProgress only records a pending request.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Shows a throbber that was requested before the menu existed.
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			// No refresh action for this playlist.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		ActivityHooks.notifyDestroy(this);
		super.onDestroy();
		// Stops the blink, cancels any info fetch, and drops the service and the background image.
		progressTicker.stop();
		
		AudioService audioService = this.audioService;
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		this.audioService = null;
		
		if (backgroundImage != null) {
			// Both drawables are detached so the view no longer refers to the image.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Adjust list positions by the list offset.
		int trackPosition = position + listOffset;
   
    	// Negative track positions are ignored, though the click still reaches the superclass.
    	if (trackPosition >= 0) {
    		playTrack(trackPosition);
    		Analytics.trackEvent("Audio", "Play", "Audio50892");
    	}
    	super.onListItemClick(l, v, position, id);
    }


    /**
     * Click handler for menu options.
     * 
     * @param item The selected menu item.
     * @return True if the event was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Items not handled here, with result false, go to MenuHelper and then to the superclass.
    	boolean result = false;
        switch (item.getItemId()) {
        case R.id.stop: {
    		if (audioService != null) {
    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			startService(intent);
    		}
    		result = true;
    		break;
    	}
        	
        case R.id.refresh: {
        	// The list position is saved before expansion so that refreshListAdapter can restore
        	// it when the new playlist arrives.
        	savePosition();
        	expandPlaylist();
        	Analytics.trackEvent("Audio", "Refresh", "Audio50892");
        	Analytics.trackEvent("Audio", "Refresh", null);
        	result = true;
        	break;
        }
        	
        case R.id.share: {
        	startActivity(createShareIntent());
        	result = true;
        	break;
        }
        	
		case R.id.shuffle_mode_on: {
			// The shuffle items leave result false, so MenuHelper and the superclass see them as
			// well.
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;
		}
		case R.id.repeat_mode_off: {
			// Repeat items act only when a playlist exists; otherwise they fall through like
			// unhandled items.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
		    }
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
		    }
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
		    }
			break;
		}
		case R.id.goto_current_track: {
			if (playlist != null) {
				AudioService currentService = audioService;
				if (currentService != null && playlist.isSameAs(currentService.getPlaylist()) && playlist.getCurrentIndex() != -1) {
					// The playlist index minus listOffset gives the list row.
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					result = true;
					break;
				}
			}
			// Reached when there is no playlist or no service, when the service plays another
			// playlist, or when there is no current index.
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
			break;
		}
        	
		default: {
			break;
		}
        }
        return result || MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
   }
    
    @Override
    protected void onPause() {
    	ActivityHooks.notifyPause(this);
		super.onPause();
		// Stores the list position and the playback index every time the activity leaves the
		// foreground.
		savePosition();
		retainingConfig = false;
    }


    /**
     * Prepare a dialog for first use (or re-use).
     * 
     * @param id The dialog ID.
     * @param dialog The Dialog object to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
        	// For the info dialog, each section (artist, album, year, stream metadata,
        	// description) shows its heading, divider and text only when its field is non-empty.
        	// Nothing is filled unless the flag is set and onCreateDialog has inflated the view.
        	if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextField = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextField != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextField.setText(trackInfoTitle);
					} else {
						titleTextField.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtistTextField = (TextView)
				trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackInfoArtistHeading != null) {
						trackInfoArtistHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistLine != null) {
						trackInfoArtistLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistTextField != null) {
						trackInfoArtistTextField.setText(trackInfoArtist);
						trackInfoArtistTextField.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoArtistHeading != null) {
						trackInfoArtistHeading.setVisibility(View.GONE);
					} 
					if (trackInfoArtistLine != null) {
						trackInfoArtistLine.setVisibility(View.GONE);
					}
					if (trackInfoArtistTextField != null) {
						trackInfoArtistTextField.setVisibility(View.GONE);
					}
				}
				
				View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbumTextField = (TextView)
				trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackInfoAlbumHeading != null) {
						trackInfoAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumLine != null) {
						trackInfoAlbumLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumTextField != null) {
						trackInfoAlbumTextField.setText(trackInfoAlbum);
						trackInfoAlbumTextField.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoAlbumHeading != null) {
						trackInfoAlbumHeading.setVisibility(View.GONE);
					}
					if (trackInfoAlbumLine != null) {
						trackInfoAlbumLine.setVisibility(View.GONE);
					}
					if (trackInfoAlbumTextField != null) {
						trackInfoAlbumTextField.setVisibility(View.GONE);
					}
				}
				
				View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
				TextView trackInfoYearTextField = (TextView)
				trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackInfoYearHeading != null) {
						trackInfoYearHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearLine != null) {
						trackInfoYearLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearTextField != null) {
						trackInfoYearTextField.setText(trackInfoYear);
						trackInfoYearTextField.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoYearHeading != null) {
						trackInfoYearHeading.setVisibility(View.GONE);
					} 
					if (trackInfoYearLine != null) {
						trackInfoYearLine.setVisibility(View.GONE);
					}
					if (trackInfoYearTextField != null) {
						trackInfoYearTextField.setVisibility(View.GONE);
					}
				}
				
				View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcastTextField = (TextView)
				trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackInfoShoutcastHeading != null) {
						trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastLine != null) {
						trackInfoShoutcastLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastTextField != null) {
						trackInfoShoutcastTextField.setText(trackInfoShoutcast);
						trackInfoShoutcastTextField.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoShoutcastHeading != null) {
						trackInfoShoutcastHeading.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastLine != null) {
						trackInfoShoutcastLine.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastTextField != null) {
						trackInfoShoutcastTextField.setVisibility(View.GONE);
					}
				}
				
				View trackInfoDescriptionHeading = trackInfoView.findViewById(
						R.id.description_heading);
				View trackInfoDescriptionLine = trackInfoView.findViewById(
						R.id.description_line);
				TextView trackInfoDescriptionTextField = (TextView)
				trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackInfoDescriptionHeading != null) {
						trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionLine != null) {
						trackInfoDescriptionLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionTextField != null) {
						trackInfoDescriptionTextField.setText(trackInfoDescription);
						trackInfoDescriptionTextField.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Scroll once the dialog has been laid out.
						if (scrollView != null) {
							scrollView.post(new ScrollToBottomRunnable(this, scrollView));
						}
					}
				} else {
					if (trackInfoDescriptionHeading != null) {
						trackInfoDescriptionHeading.setVisibility(View.GONE);
					} 
					if (trackInfoDescriptionLine != null) {
						trackInfoDescriptionLine.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionTextField != null) {
						trackInfoDescriptionTextField.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The info fetch starts here, when the progress dialog is prepared, rather than in the
			// context handler.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// A live stream fetches its text unless its URI equals lastBadHtml, in which case
				// empty metadata is posted at once.
				if (item.getTrackType().isLiveStream()) {
					if (hasNewLastHtml(item.getUri())) {
						pendingTrackInfoItem = item;
						SecondTrackErrorListener callback = new SecondTrackErrorListener(this, item);
						AsyncTextTask task = new AsyncTextTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {
								item.getUri()});
					} else {
						postTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					SecondTrackMetadataCallback onFinish = new SecondTrackMetadataCallback(this, item); 
					// Asset tracks open a descriptor under the playlist folder: folder "music" and
					// URI "a.mp3" open "music/a.mp3". An empty or null folder uses the URI alone.
					// Other tracks are fetched by URL.
					if (item.isAsset()) {
						// Read the metadata from the asset.
						MetadataTask task = new MetadataTask(onFinish);
						trackInfoTask = task;
						try {
							String assetPath = item.getUri();
							String assetFolder = playlist.getFolder();
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetPath = assetFolder + "/" + assetPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[] {
									afd});
						} catch (IOException e){
							// When the asset cannot be opened, the fetch state is cleared and an
							// error task is posted to the main thread.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new SecondTrackInfoErrorTask(this, item));
							}
						}
					} else {
						// Web metadata retrieval.
						AsyncUrlTask task = new AsyncUrlTask(onFinish);
						trackInfoTask = task;
						task.execute(new String[] {
							item.getUri()});
					}
				}
			} else {
				// With no pending item, a toast is posted and the failure is logged to analytics.
				if (mainHandler != null) {
					mainHandler.post(new TrackInfoToastRunnable(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == DIALOG_SET_CATEGORY) {
			DialogFactory.prepareDialog(dialog);
		}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Each time the menu is shown, the sub-menu items that match the stored shuffle and repeat
    	// modes are checked.
    	MenuItem item = menu.findItem(R.id.shuffle_mode);
    	if (item != null) {
    		SubMenu subMenu = item.getSubMenu();
    		if (subMenu != null) {
		    	int menuItemId = -1;
		    	PlayOrder mode = getPlaylistMode();
		    	if (mode == PlayOrder.SEQUENTIAL) {
		    		menuItemId = R.id.shuffle_mode_off;
		    	} else {
		    		menuItemId = R.id.shuffle_mode_on;
		    	}
		    	MenuItem modeItem = subMenu.findItem(menuItemId);
		    	if (modeItem != null) {
		    		modeItem.setChecked(true);
		    	}
    		}
    	}
    	
    	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    	if(repeatItem != null){
        	SubMenu subMenu = repeatItem.getSubMenu();
        	if (subMenu != null) {
		    	int menuItemId = -1;
		    	RepeatMode mode = getRepeatMode();
		    	switch (mode) {
		    	case OFF:
		    		menuItemId = R.id.repeat_mode_off;
		    		break;
		    	case ONE_TRACK:
		    		menuItemId = R.id.repeat_mode_single;
		    		break;
		    	case ALL_TRACKS:
		    		menuItemId = R.id.repeat_mode_all;
		    		break;
		    	default:
		    		menuItemId = R.id.repeat_mode_off;
		    	}
		    	MenuItem modeItem = subMenu.findItem(menuItemId);
		    	if (modeItem != null) {
		    		modeItem.setChecked(true);
		    	}
        	}
    	}
        
        return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, the manager's stored status is read again. EXPANDED starts a
		// fresh expansion, SAVED starts a load limited to one day, and any other status does
		// nothing.
		if (playlistExpandable) {
			ActivityHooks.notifyRestart();
			
			PlaylistStatus status = Audio50892_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, which applies it once the list exists.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
    protected void onResume() {
        super.onResume();
        
        // Restore the list position.
        if (listState != null) {
	    	getListView().onRestoreInstanceState(listState);
	    	listState = null;
        }
        
        ActivityHooks.notifyResume(this);
    }
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    
	    // Save the list position
	    listState = getListView().onSaveInstanceState();
	    // Also kept in listState, which onResume applies and clears.
	    savedInstanceState.putParcelable("listState", listState);
	    
	    // Written only while a fetch is pending, so a restored null means there was none.
	    if (pendingTrackInfoItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
	    savedInstanceState.putString("LastBad7Html", lastBadHtml);
	    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The scroll offset is read and saved only while the dialog shows.
	    if (showingTrackInfo && trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	        	trackInfoScrollY = scrollView.getScrollY();
	            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
	    }

    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
        super.onStart();
	    ActivityHooks.notifyStart(this);
		
		MenuHelper.restoreDefaultActivity(getSupportActionBar(), themeStyle);
	    
		// Set UI mode as per user preference.
		streamMode = PodcastPreferences.getPlayerType(this);
		
		// Binds once. bindRequested blocks a second bind until onStop clears it, and
		// BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent(
					"dalneNia.bangladesh.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(
					EXTRA_PREFIX + ".extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null. onStop nulls all three, so
		// every onStart registers fresh ones.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"dalneNia.bangladesh.broadcast.STATE_CHANGED");
			filter.addAction("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("dalneNia.bangladesh.broadcast.POSITION_CHANGED");
			filter.addAction("dalneNia.bangladesh.broadcast.TRACK_CHANGED");
			filter.addAction("dalneNia.bangladesh.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio50892$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET");
			filter.addAction("dalneNia.bangladesh.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio50892$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"dalneNia.bangladesh.Audio50892.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("dalneNia.bangladesh.Audio50892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("dalneNia.bangladesh.Audio50892.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("dalneNia.bangladesh.Audio50892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("dalneNia.bangladesh.Audio50892.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio50892$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Syncs the controls with the service state. With no connection yet, the seek bar is
		// disabled.
		updateSeekBar();
		
		Analytics.trackScreen(this, "Audio");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			// Not saved during an expansion, because the expand request already carries
			// SAVE_AFTER_EXPANDING.
			if (!Audio50892_PlaylistManager.isExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		// Unbinds when connected or while a bind is pending. bindRequested is cleared so that
		// onStart binds again.
		if (serviceConnected || bindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// These views are cleared so they are looked up again after the next start.
		trackTitleView = null;
		
    	seekBar = null;
    	// Also drops any pending throbber request, since the menu may be rebuilt before it is
    	// shown again.
    	hideRefreshProgress();
		ActivityHooks.notifyStop(this);
		
		Analytics.endScreen(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}
}
