/*
 * Shows a track list with player controls and drives a bound AudioService and an
 * AudioCacheService. The playlist either comes from Audio99197_PlaylistManager, which is asked by
 * intent to load, expand or save it and answers with broadcasts that PlaylistManagerReceiver turns
 * into a new list, or is built directly from resource arrays in onCreate; both routes end in
 * updateListAdapter. Player changes come back through AudioServiceReceiver, which updates the seek
 * bar, times, title and play/pause buttons. Shuffle and repeat choices live in shared preferences
 * and are copied into both the activity's and the service's playlist. Binding and receiver
 * registration happen in onStart and are undone in onStop.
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
 * Implements View.OnClickListener so that every control button wired up in onCreate (play, pause,
 * previous, next, shuffle box, repeat box) lands in onClick, which branches on the view id.
 */
public class Audio99197 extends SherlockListActivity implements View.OnClickListener 
{

	
	/**
	 * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list scroll position is
	 * written with getPreferences instead, which is a separate activity-scoped file.
	 */
	private static final String PREFS_NAME = "dalneNia.bangladesh.AudioActivity";
	/**
	 * The same file name goes with the LOAD, EXPAND and SAVE requests, so all three playlist
	 * manager operations read and write one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio99197_playlist.json";

	/**
	 * Feature switches, all starting true, that gate the context menu twice: onCreateContextMenu
	 * only adds an entry when its switch is on, and onContextItemSelected checks the switch again
	 * before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	boolean blinkVisible = false;
	/**
	 * Created when the activity object is built, so it posts to the thread that constructs the
	 * activity; track info results and errors are posted through it so they are shown on that
	 * thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Set to true in onRetainNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * onStart binds only when neither isBound nor bindRequested is set, so a second bind is not
	 * issued while one is pending; onStop unbinds when either is set and clears both, letting the
	 * next onStart bind again.
	 */
	boolean isBound = false;
	private boolean bindRequested = false;
	private Parcelable listState;

	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was asked for while the refresh menu item did not exist yet;
	 * onCreateOptionsMenu replays it, and it is saved across recreation as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable from the track resource arrays.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	
	private static boolean sFirstLaunch = true;
	private static HomeAsUpHelper layoutHelper = new HomeAsUpHelper();
	/**
	 * Added to each list position to get a playlist index, and subtracted when a playlist index is
	 * turned back into a list selection.
	 */
	private int pageOffset;
	
	Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * When set, updateListAdapter may restart playback at track 0 and then clears it; onCreate
	 * clears it at start.
	 */
	boolean playlistNeedsReload;

	/**
	 * -1 means no theme index has been resolved yet; onCreate fills it from MenuHelper before
	 * configuring the action bar.
	 */
	int themeId = -1;
	
	ExpandTask playlistLoader;
	
	// Player
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	String statusText;
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	boolean serviceBound;
	AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private ServiceConnection playerConnection = new AudioServiceConnection6(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection9(this);
	/**
	 * progressTimer is stopped when the player reports Preparing, Playing or Stopped, started on
	 * Paused, and stopped in onDestroy; progressRunnable is posted with a 1000 ms delay from
	 * updateSeekBar and from the seek bar's touch release.
	 */
	ProgressTicker progressTimer = new ProgressTicker(new PlaylistBlinkTask(this));
	Runnable progressRunnable = new PlaylistProgressTask(this);

	// Track info
	private View trackInfoView;
	/**
	 * Compared against by isNewMetadata and carried across recreation under the key LastBad7Html;
	 * being volatile, a value written on one thread is seen by the next read on another.
	 */
	volatile String lastMetadataHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while track info for this item is being fetched; onSaveInstanceState stores it as
	 * GettingTrackInfo, and onCreate treats a restored one as a fetch in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running track info fetch; it is replaced by each new fetch in onPrepareDialog, cleared
	 * by applyTrackInfo, and cancelled in onDestroy.
	 */
	AsyncTrackTask trackInfoTask;
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState while the dialog is
	 * showing and restored in onCreate with a default of 0.
	 */
	int trackInfoScrollY;
	
	// Playlist manager
	private PendingTask pendingTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	
	
	/**
	 * Builds the "listening to" line. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)". Items with stream info also get " " plus the URI. A null item or an
	 * untitled item without a URI returns an empty string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String statusText;
		if (item != null) {
			statusText = item.getTitle();
			// With no title the URI alone is used, so neither the artist/album/year part nor the
			// extra URI suffix is added in this branch.
			if ((statusText == null) || (statusText.length() <= 0)) {
				statusText = item.getUri();
				if ((statusText != null) && (statusText.length() > 0)) {
					statusText = item.getUri();
				}
				else {
					statusText = "";
				}
			}
			else {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Only the non-empty parts are joined with ", ", e.g. no artist, album "B" and
				// year "2001" gives " (B, 2001)", and album alone gives " (B)".
				if (hasArtist || hasAlbum || hasYear) {
					statusText += " (";
					if (hasArtist) {
						statusText += artist;
						if (hasAlbum) {
							statusText += ", " + album;
						}
						if (hasYear) {
							statusText += ", " + year;
						}
					}
					else if (hasAlbum) {
						statusText += album;
						if (hasYear) {
							statusText += ", " + year;
						}
					}
					else if (hasYear) {
						statusText += year;
					}
					statusText += ")";
				}
				// Example: title "Song" with no artist, album or year and a shareable URI "u"
				// gives "Song u".
				if (item.hasShareableUri()) {
					if (statusText.length() > 0) {
						statusText += " ";
					}
					statusText += item.getUri();
				}
			}
		}
		else {
			statusText = "";
		}
		// Only a non-empty text is wrapped in the listening_to format string; otherwise the result
		// is the empty string, which callers test with length().
		return (statusText.length() > 0) ? getString(R.string.listening_to, statusText) : "";
	}
	
	/**
	 * Checks run in this order, each failure ending in a long toast: external storage is mounted,
	 * a playlist exists, the position is a valid index, the item is not a live stream, and a
	 * ringtone needs telephony. When all pass, the item, the playlist folder and the type are
	 * handed to SetRingtoneService, whose outcome arrives as a broadcast to SetRingtoneReceiver.
	 * getTypeLabel throws for a type other than ringtone, notification or alarm, so callers must
	 * pass one of those three.
	 */
	private void setAsSound(int position, int ringtoneType) {
		String diskState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(diskState)) {
			if (playlist != null) {
				// Testing the index first keeps getItem away from out-of-range positions; an
				// invalid one becomes null and shows the could-not-get-item toast.
				AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (selectedItem != null) {
					if (selectedItem.getTrackType().isLiveStream()) {
						String typeLabel = getTypeLabel(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
						setRingtoneService.putExtra("dalneNia.bangladesh.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneService.putExtra("dalneNia.bangladesh.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setRingtoneService.putExtra("dalneNia.bangladesh.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneService);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; PlaylistManagerReceiver
	 * installs the loaded list in the first case and falls back to expandPlaylist in the second.
	 * maxAgeMilliseconds goes to the manager unchanged; callers pass 86,400,000 (24 hours) or 0.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent managePlaylist = new Intent("dalneNia.bangladesh.Audio99197.PlaylistManager.action.LOAD", null, this, Audio99197_PlaylistManager.class);
		managePlaylist.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		managePlaylist.putExtra("dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(managePlaylist);
	}
	
	/**
	 * A null list makes the whole method do nothing, including leaving playlistNeedsReload set.
	 * The first call creates the adapter; later calls swap the new playlist into the existing one
	 * so rows refresh without replacing it. The scroll position stored by saveListPosition is then
	 * reapplied, defaulting to index 0 at offset 0, the top of the list.
	 */
	void updateListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio99197));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);            
				// Uses getListView() rather than the list parameter to apply the restored
				// position.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// Playback restarts at track 0 when the service is still Preparing, or when it is
			// paused on a playlist that does not match the new one; otherwise the service is left
			// alone.
			if (playlistNeedsReload && (playlist != null) && (audioService != null)) {
				boolean matches = playlist.matches(audioService.getPlaylist());
				if ((audioService.getState() == PlayerState.Preparing) || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
				playlistNeedsReload = false;
			}
		}
	}
	
	/**
	 * Artist, album and year are always reset to empty here, so the track info dialog hides those
	 * three rows for items shown through this path.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// The empty metadata value is recognized by reference, so only the very instance returned
		// by StreamMetadata.empty() counts as no metadata.
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// Example: item title "Radio" and song title "Tune" give "Radio", two line
				// separators, then "Tune".
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.getTitle();
			}
			// A non-zero status is shown as online and zero as offline, followed by listener
			// counts, peak, maximum and bitrate, one per line.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
					.toString();
		}
		else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	/**
	 * The task and item are cleared before posting, so from here on the activity no longer reports
	 * a fetch in progress and onSaveInstanceState stops saving GettingTrackInfo; the display
	 * itself runs later on the handler's thread.
	 */
	void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new AudioShowTrackInfoTask(this, item, metadata));
		}
	}
	
	/**
	 * SEQUENTIAL and any order other than SHUFFLE show the off icon.
	 */
	private void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playOrder) {
			
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				}
			}
		}
	}
	
	/**
	 * The activity's playlist is shuffled first; the service's playlist is then shuffled only when
	 * there is no activity playlist or when its order differs from the activity's, so a list
	 * already in the same order is not shuffled a second time. The choice is written with
	 * commit(), which writes synchronously, and the toast appears only for a non-empty message, so
	 * menu paths that pass null show none.
	 */
	private void setPlaylistMode(PlayOrder playOrder, String statusMessage) {
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playOrder);
			if ( playOrder == PlayOrder.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) ) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playOrder);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", playOrder.name());
				prefsEditor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * OFF and any value outside the three listed show the repeat-off icon.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				}
			}
		}
	}

	/**
	 * Service, activity playlist, indicator and stored preference are all updated, so
	 * getRepeatMode reads back the new mode from preferences at once.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}
	
	/**
	 * The pause button shows only when the player is playing and its playlist matches this
	 * screen's; playing another playlist still shows the play button here. Both buttons are looked
	 * up lazily and cached once found.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean fromPlaylist = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (fromPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (fromPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file already exists
	 * at the path the cache service gives for that URI.
	 */
	boolean isCached(String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * A null input always gives false; any other value gives true unless it equals the last stored
	 * value, so the first non-null value after a null lastMetadataHtml counts as new.
	 */
	boolean isNewMetadata(String metadataHtml) {
		boolean result;
		if (metadataHtml != null) {
			result = !metadataHtml.equals(lastMetadataHtml);
		}
		else {
			result = false;
		}
		return result;
	}
	
	/**
	 * The item comes from the list adapter at the same index the playlist is moved to. The service
	 * gets the whole playlist, starts from position 0 without resuming, and is started with the
	 * track index as an extra. Clearing trackTitleView makes the next updateSeekBar call fetch the
	 * view again and rewrite the title from the service; when not yet bound, the same play intent
	 * is used to bind.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(trackIndex);
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.setStartPosition(0);
			audioService.setResumeEnabled(false);
			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", trackIndex);
			startService(play);
			trackTitleView = null;
			if (!isBound) {
				bindRequested = true;
				bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
	
	// Keeps the service's playlist in step with a newly loaded one, carrying over the playing track.
	private void updateServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// Index matching is skipped when the service already holds a playlist equal to the
				// activity's; in that case only the player state is copied before the new list is
				// installed.
				if (!servicePlaylist.equals(playlist)) {
					// A new playlist that does not match the one the service is using leaves the
					// service untouched: the method returns before setPlaylist.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int playingIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is reused as is when the item at it is the service's
					// current item; otherwise the current item is searched in the new list, first
					// as an item and then by URI. Example: service index -1, current item URI
					// found only at position 3 of the new list, so 3 is used; no current item
					// gives -1.
					if ((playingIndex == -1) || !AudioItem.isSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playingIndex = newPlaylist.indexOf(currentItem);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							playingIndex = -1;
						}
					}
					// An index of -1 or beyond the list leaves the new playlist's current index as
					// it was.
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service has no playlist at all, so the new list is installed
			// then as well.
			audioService.setPlaylist(newPlaylist);
			audioService.setStartPosition(0);
		}
	}
	
	/**
	 * One Toast instance is created on first use and reused, its text replaced on each call; null
	 * or empty messages show nothing.
	 */
	private void showToast(String statusMessage) {
		if (statusMessage != null && statusMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(statusMessage);		
				toast.show();
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException naming the value.
	 */
	private String getTypeLabel(int ringtoneType) {
		String typeLabel;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeLabel = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeLabel = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeLabel = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return typeLabel;
	}
	
	private void setTotalTime(String totalTimeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeString);
		}
	}
	
	final void setCurrentTime(String currentTimeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeString);
		}
	}
	
	/**
	 * Unlike the direct build in onCreate, no track arrays are given to the builder; their
	 * resource ids go to the manager instead, which expands the list, saves it, and replies with
	 * PLAYLIST_EXPANDED or ERROR. The built playlist is handed over through the manager's static
	 * setter before the service is started so the manager can read it. The spinner shown here is
	 * hidden by the receiver. If the builder returns null a toast appears and the list is redrawn
	 * from the existing playlist.
	 */
	final void expandPlaylist() {
		
		Intent managePlaylist = new Intent("dalneNia.bangladesh.Audio99197.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio99197_PlaylistManager.class);
		
		PlaylistExpander builder = new PlaylistExpander(this);
		Playlist newPlaylist = builder.setPath("Audio99197/playlist_201219_215647_99197")
				.setBuildMode(PlaylistBuildMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(this.getClass().getName())
				.build();
		if (newPlaylist != null) {
			Audio99197_PlaylistManager.setCurrentPlaylist(newPlaylist);
			managePlaylist.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio99197_track_files);
			managePlaylist.putExtra("dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio99197_track_titles);
			managePlaylist.putExtra("dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio99197_track_descriptions);
			managePlaylist.putExtra("dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio99197_track_types);
			managePlaylist.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			managePlaylist.putExtra("dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(managePlaylist);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * The text is also kept in statusText, which onSaveInstanceState saves and the Stopped
	 * handling compares against the no_track string.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * When preferences are available the stored name decides, with "OFF" as the default when
	 * nothing is stored; the fallbacks to playlist, service and OFF only run when no preferences
	 * object is returned. RepeatMode.valueOf throws IllegalArgumentException for a stored name
	 * matching no constant.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same rules as getRepeatMode: the stored PLAYLIST_MODE name wins, defaulting to SEQUENTIAL
	 * when absent, and PlayOrder.valueOf throws for a name matching no constant.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playOrder = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			playOrder = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.getPlayOrder();
			}
			else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			}
			else {
				playOrder = PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}
	
	/**
	 * Stores the first visible row and the pixel top of its view, which is negative when that row
	 * is partly scrolled off; e.g. row 5 with top -20 is later restored by setSelectionFromTop(5,
	 * -20). With no visible child the offset is 0. Player state and current track are written
	 * alongside when a playlist exists.
	 */
	void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View itemView = getListView().getChildAt(0);
		int listTop = ((itemView == null) ? 0 : itemView.getTop());
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * True only when the service is bound, a playlist is loaded, and the service's playlist
	 * matches it; most control paths use this to decide between commanding the service and moving
	 * within the local list.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * A missing TelephonyManager is treated as having telephony; only a reported PHONE_TYPE_NONE
	 * returns false, which hides and blocks the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Text is chosen in order: the service's now-playing text unless it is the no_track string,
	 * plus the current item's shareable URI; otherwise, with no service item, the activity
	 * playlist's current track via getNowPlayingText; and if both give nothing, the app name in
	 * the listening_to format.
	 */
	private Intent createShareIntent() {
		String shareDetail = "";
		if ((audioService != null) && (audioService.getCurrentItem() != null)) {
			String serviceTitle = audioService.getNowPlayingText();
			if ((serviceTitle != null) && (serviceTitle.length() > 0) && !serviceTitle.equals(getString(R.string.no_track))) {
				shareDetail += getString(R.string.listening_to, serviceTitle);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if ((currentItem != null) && (currentItem.hasShareableUri())) {
				if (shareDetail.length() > 0) {
					shareDetail += " ";
				}
				shareDetail += currentItem.getUri();
			}
		}
		else {
			if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				shareDetail += getNowPlayingText(playlist.getCurrentItem());
			}
		}
		if (shareDetail.length() == 0) {
			shareDetail = getString(R.string.listening_to, MenuHelper.getAppName(this, themeId));
		}
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareDetail);
        return shareIntent;
	}
	
	/**
	 * With the menu item present the spinner layout replaces its action view at once; without it
	 * the request is only recorded in refreshInProgress, for onCreateOptionsMenu to apply.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else {
			refreshInProgress = true;
		}
	}
	
	/**
	 * Clears both the shown spinner and any pending request, so a later onCreateOptionsMenu does
	 * not bring it back.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}
	
	/**
	 * The seek bar is looked up again on every call. It is enabled only while the service plays
	 * this playlist; then its maximum becomes the track duration and its progress the position,
	 * with -1 for either shown as "0:00". A follow-up refresh is scheduled one second later only
	 * while playing. The change listener is reattached on each call and the play/pause buttons are
	 * updated; otherwise the bar is just disabled.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if ((audioService.getCurrentItem() != null)) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));						
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.formatTime(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);									
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new AudioSeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());				
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * The playlist is handed to the manager through its static setter before the service is
	 * started, so the SAVE request writes this instance under PLAYLIST_FILENAME.
	 */
	final void savePlaylist() {
		Intent managePlaylist = new Intent("dalneNia.bangladesh.Audio99197.PlaylistManager.action.SAVE", null, this, Audio99197_PlaylistManager.class);
		managePlaylist.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio99197_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managePlaylist);
	}


	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The hooks are told before super runs, since super may finish the activity.
		ActivityHooks.notifyBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Playing from the button starts at the playlist's current index, or 0 when there is
			// no playlist, after handing the service this playlist with a start position of 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.setStartPosition(0);
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					play.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", trackIndex);
					play.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
					startService(play);
					Analytics.trackEvent("Audio", "Play", Audio99197.this.getClass().getSimpleName());
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this playlist it moves to the previous track itself;
				// otherwise only the local playlist's current index moves and the rows redraw, and
				// nothing starts playing.
				if (isPlayingPlaylist()) {
					Intent playPrev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(playPrev);				
				}
				else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent playNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playNext);				
				}
				else {
					if (playlist != null) {
						playlist.moveToNext(TrackAdvance.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				PlayOrder playOrder = getPlaylistMode();
				if (playOrder == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

    /**
     * The menu item id holds the list position set in onCreateContextMenu, and pageOffset is added
     * to reach the playlist index; the group id picks the action. INVALID_POSITION and unknown
     * groups go to super, while every listed group returns true even when its guarded action did
     * not run.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean retValue;
        int itemIndex = item.getItemId();
    	if (itemIndex != AdapterView.INVALID_POSITION) {
    		int playlistIndex = itemIndex + pageOffset;
    		switch (item.getGroupId()) {
    		
	    		case 1: {
	    			if (ringtoneEnabled) {
	    				setAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
	    			}
	    			break;
	    		}
	    	
	    		case 2: {
	    			if (notificationSoundEnabled) {
	    				setAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
	    			}
	    			break;
	    		}

	    		case 3: {
	    			if (alarmSoundEnabled) {
	    				setAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
	    			}
	    			break;
	    		}

	    		case 4: {
	    			if (shareMenuEnabled) {
	    				Intent shareIntent = null;
	    				if (playlist != null) {
	    					AudioItem selectedItem = playlist.getItem(playlistIndex);
	    					if (selectedItem != null) {
	    						String shareDetail = getNowPlayingText(selectedItem);
	    						if (shareDetail.length() == 0) {
	    							shareDetail = getString(R.string.listening_to, MenuHelper.getAppName(this, themeId));
	    						}
	    						shareIntent = new Intent(Intent.ACTION_SEND);
	    				        shareIntent.setType("text/plain");
	    				        shareIntent.putExtra(Intent.EXTRA_TEXT, shareDetail);
	    					}
	    					else {
	    						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    					}
	    				}
	    				else {
	    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    				}
	    				if (shareIntent != null) {
	                        startActivity(shareIntent);	    					
	    				}
	    			}
	    			break;
	    		}

	    		// Stores the item and opens dialog 3; that dialog's onPrepareDialog starts the
	    		// actual info fetch for trackInfoItem.
	    		case 6: {
	    			if (playlist != null) {
	    				AudioItem item2 = playlist.getItem(playlistIndex);
	    				if (item2 != null) {
	    					boolean isLive = item2.getTrackType().isLiveStream();
	    					trackInfoItem = item2;
	    					showDialog(3);
	    				}
	    			}
	    			break;
	    		}
	    	
	    		// Only downloadable, non-live items are fetched; with the cache service bound the
	    		// download starts directly with autoplay on, otherwise an intent with FROM_URI and
	    		// AUTOPLAY true starts AudioCacheService.
	    		case 11: {
	    			if (playlist != null) {
	    				AudioItem item2 = playlist.getItem(playlistIndex);
	    				if (item2 != null) {
	    					if (item2.isDownloadable() && !item2.getTrackType().isLiveStream()) {
	    							if (cacheService != null) {
	    								cacheService.startDownload(item2.getUri(), false, true);
	    							}
	    							else {
	    								Intent download = new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    								download.putExtra("dalneNia.bangladesh.extra.FROM_URI", item2.getUri());
		    							download.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", true);
	    								startService(download);
	    							}
	    						Analytics.trackEvent("Audio", "Play", Audio99197.this.getClass().getSimpleName());
	    					}
	    				}
	    			}
	    			break;
	    		}
	    		
	    		// Same as the previous group but with autoplay off, and without the play analytics
	    		// event.
	    		case 12: {
	    			if (playlist != null) {
	    				AudioItem item2 = playlist.getItem(playlistIndex);
	    				if (item2 != null) {
	    					if (item2.isDownloadable() && !item2.getTrackType().isLiveStream()) {
	    							if (cacheService != null) {
	    								cacheService.startDownload(item2.getUri(), false, false);
	    							}
	    							else {
	    								Intent download = new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    								download.putExtra("dalneNia.bangladesh.extra.FROM_URI", item2.getUri());
		    							download.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", false);
	    								startService(download);
	    							}
	    					}
	    				}
	    			}
	    			break;
	    		}
	    		
	    		// Cancelling needs the bound cache service; with it unbound nothing happens.
	    		case 13: {
	    			if ((playlist != null) && (cacheService != null)) {
	    				AudioItem item2 = playlist.getItem(playlistIndex);
	    				if (item2 != null) {
	    								cacheService.cancelDownload(item2.getUri());
	    				}
	    			}
	    			break;
	    		}
	    		
	    		case 14: {
	    			playTrack(playlistIndex);
	    			Analytics.trackEvent("Audio", "Play", Audio99197.this.getClass().getSimpleName());
	    			break;
	    		}

	    		case 15: {
	    			playTrack(playlistIndex);
	    			Analytics.trackEvent("Audio", "Play", Audio99197.this.getClass().getSimpleName());
	    			break;
	    		}

	    		// Pause only applies when the chosen row is the current track of the playlist the
	    		// service is playing; the start position is reset to 0 and resume disabled first.
	    		case 16: {
	    			if ((audioService != null) && (playlist != null)) {
	    				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
	    					audioService.setStartPosition(0);
	    					audioService.setResumeEnabled(false);
	    					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    					startService(pause);
	    				}
	    			}
	    			break;
	    		}

	    		case 17: {
	    			if ((audioService != null) && (playlist != null)) {
	    				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
	    				{
	    					audioService.setStartPosition(0);
	    					audioService.setResumeEnabled(false);
	    					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    					startService(stop);
	    				}
	    			}
	    			break;
	    		}

	    		// Rewinds the track to 0 when it is the service's current one, and resets the
	    		// cached progress for its URI to 0 when the cache service is bound; rows redraw
	    		// only if at least one of the two happened.
	    		case 18: {
	    			if ((audioService != null) && (playlist != null)) {
	    				boolean handled = false;
	    				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
	    				{
	    					handled = true;
	    					audioService.setStartPosition(0);
	    					audioService.setResumeEnabled(false);
	    					audioService.seekTo(0);
	    				}
	    				if (cacheService != null) {
	    					handled = true;
	    					cacheService.setProgress(playlist.getUriAt(playlistIndex), 0);
	    				}
	    				if (handled) {
		    				BaseAdapter adapter = (BaseAdapter)getListAdapter();
		    				if (adapter != null) {
		    					adapter.notifyDataSetChanged();
		    				}
	    				}		    							    				
	    			}
	    			break;
	    		}

	    		// Deletes the cached copy, directly when the cache service is bound or otherwise
	    		// through a DELETE intent to AudioCacheService.
	    		case 19: {
	    			if (playlist != null) {
	    				AudioItem item2 = playlist.getItem(playlistIndex);
	    				if (item2 != null) {
	    								if (cacheService != null) {
	    									cacheService.deleteItem(item2.getUri());
	    								}
	    								else {
	    		    						Intent delete = new Intent("dalneNia.bangladesh.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    		    						delete.putExtra("dalneNia.bangladesh.extra.FROM_URI", item2.getUri());
	    		    						startService(delete);
	    								}
	    							}
	    			}
	    			break;
	    		}

	    		default: {
	    			retValue = super.onContextItemSelected(item);
	    			return retValue;
	    		}
	    		
    		}
    		retValue = true;
    	}
    	else {
    		retValue = super.onContextItemSelected(item);
    	}
        return retValue;
    }

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.audio_list);
		// The controls layout is inflated into the stub; if inflation yields nothing the stub is
		// hidden instead.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// Color.parseColor throws IllegalArgumentException for a malformed color
					// string; the catch leaves the title's default color.
					try {
						trackTitle.setTextColor(Color.parseColor("#5e5e5e"));				
					}
					catch (IllegalArgumentException e) {
					}
				}
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(Audio99197.this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Audio99197.this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(Audio99197.this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(Audio99197.this);
		}
		View shuffleButton = findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(Audio99197.this);
		}
		View repeatButton = findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(Audio99197.this);
		}
		Analytics.initialize(this);
		if (themeId == -1) {
			themeId = MenuHelper.resolveDefaultIndex(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.configureActionBar(actionBar, false, layoutHelper.shouldUseHomeAsUp(this, "button_grid"));
			MenuHelper.applyDefaultActivity(this, actionBar, themeId);						
		}
		ListView list = getListView();
        registerForContextMenu(list);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader2.loadImage(backgroundImage, getResources(), R.drawable.audio99197_background_image);
		}
		boolean gettingTrackInfo;
		// Restores the state written in onSaveInstanceState under the same keys, and shows the
		// saved title again.
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			lastMetadataHtml = icicle.getString("LastBad7Html");
			String bad7 = "got mLastBad7Html: " + lastMetadataHtml;
			trackInfoItem = icicle.getParcelable("GettingTrackInfo");
			// A fetch counts as in progress when an item was saved mid-fetch or when the info
			// dialog was showing.
			gettingTrackInfo = (trackInfoItem != null) ? true : showingTrackInfo;
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}
		playlistNeedsReload = false;
		// When the manager is not already loading, an expandable playlist is requested from the
		// saved JSON file, while a non-expandable one is built at once from the resource arrays
		// and shown. While the manager is already busy, only the flags are set for a fresh launch
		// and the spinner shown if it is expanding, since its broadcast will deliver the list.
		if (!Audio99197_PlaylistManager.isLoading(this)) {
			// Load playlist
			boolean useExpanded = Playlist.isExpandable(this, R.array.Audio99197_track_types, R.array.Audio99197_track_files);
			playlistExpandable = useExpanded;
			if (useExpanded) {
				needRefreshAction = true;
				// Load saved playlist from local JSON file
				long maxAgeMilliseconds = (!showingTrackInfo && !gettingTrackInfo) ? 24 * 60 * 60 * 1000 : 0; 
				loadPlaylist(maxAgeMilliseconds);
			}
			else {
		        // Build playlist manually
				PlaylistExpander builder = new PlaylistExpander(this);
				playlist = builder.setPath("Audio99197/playlist_201219_215647_99197")
						.setTracks(this, R.array.Audio99197_track_files, R.array.Audio99197_track_titles, R.array.Audio99197_track_descriptions, R.array.Audio99197_track_types)
						.setBuildMode(PlaylistBuildMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(this.getClass().getName())
						.build();
				updateListAdapter(list);
			}
		}
		else {
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio99197_track_types, R.array.Audio99197_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio99197_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.attachRootView(this, (LinearLayout)findViewById(R.id.contentLayout));
        ActivityThemer.applyTheme(this);
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display displayInfo = windowManager.getDefaultDisplay();
		if (displayInfo != null) {
			displayRotation = displayInfo.getRotation();
		}
	}

	/**
	 * Each added item carries the raw list position as its id and its action as the group id (6
	 * info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes.
	 * Nothing is added for an invalid index; track info needs a non-null item, and the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    int playlistIndex = info.position + pageOffset;
	    if (playlist != null) {
	    	if (playlist.isValidIndex(playlistIndex)) {
				AudioItem selectedItem = playlist.getItem(playlistIndex);
				if (selectedItem != null) {
					menu.setHeaderTitle(selectedItem.getTitle());	    				
					menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);					
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);					
				}
				if (notificationSoundEnabled) {
					menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);					
				}
				if (alarmSoundEnabled) {
					menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);					
				}
				if (shareMenuEnabled) {
					menu.add(4, info.position, 0, R.string.audio_context_menu_share);					
				}
	    	}
	    }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		
			case 0: {
				dialog = DialogFactory.createDialog(this);
				break;
			}
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this))
			    .setTitle(R.string.track_info_dialog_title)
			    .setView(trackInfoView)
			    .setPositiveButton(android.R.string.ok, new PlaylistDismissClickListener(this))
				.setOnCancelListener(new PlaylistCancelFlagListener(this))
				.create();
				break;
			}
			// Indeterminate progress dialog shown while track info is fetched; its fetch is
			// started from onPrepareDialog, and cancelling goes to PlaylistCacheCancelListener.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new PlaylistCacheCancelListener(this));
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
			
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    // The share intent is built when the menu is created, so it reflects the playing track at
	    // that moment.
	    if (shareActionEnabled) {
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
		    	ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
		    	if (shareActionProvider != null) {
		    	    shareActionProvider.a("share_history.xml");
		    	    shareActionProvider.a(createShareIntent());		    		
		    	}
		    }
	    }
	    else {
	        menu.removeItem(R.id.share);
	    }
	    MenuHelper.inflateMenuItems(inflater, menu);
	    // The refresh item is kept only for expandable playlists; if a spinner was requested
	    // before the menu existed it is shown now.
	    if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (refreshInProgress) {
		    	showRefreshProgress();
		    }	    	
	    }
	    else {
		    refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
	    }
	    return super.onCreateOptionsMenu(menu);
	}

    @Override
	protected void onDestroy() {
    	ActivityHooks.notifyDestroy(this);
        super.onDestroy();
        // The progress timer is stopped and any running track info fetch cancelled so neither acts
        // on the destroyed activity; the background image's drawables are dropped afterwards.
        progressTimer.stop();
        AudioService audioService = this.audioService;
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
    }

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Negative playlist indices are ignored; super is still called in every case.
		int playlistIndex = position + pageOffset;
		if (playlistIndex >= 0) {
			playTrack(playlistIndex);
			Analytics.trackEvent("Audio", "Play", Audio99197.this.getClass().getSimpleName());
		}
		super.onListItemClick(list, view, position, id);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean retValue = false;
        boolean handled = false;
        switch (item.getItemId()) {
        
            case R.id.stop: {
            	if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);            		
            	}
    			handled = true;
            	break;
            }
        
            // The list position is saved first so updateListAdapter can restore it when the
            // expanded playlist arrives.
            case R.id.refresh: {
    			saveListPosition();
    			expandPlaylist();
            	handled = true;
            	Analytics.trackEvent("Audio", "Refresh", Audio99197.this.getClass().getSimpleName());
        		Analytics.trackEvent("Audio", "Refresh", null);
            	break;
            }
    			
            case R.id.share: {
                startActivity(createShareIntent());
            	handled = true;
            	break;
            }
            
            // The two shuffle items leave handled false, so after switching order the return value
            // comes from MenuHelper or super.
            case R.id.shuffle_mode_on: {
    			setPlaylistMode(PlayOrder.SHUFFLE, null);
            	break;
            }
            
            case R.id.shuffle_mode_off: {
    			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            	break;
            }
            
            // Repeat items only act, and only count as handled, when a playlist is loaded.
            case R.id.repeat_mode_off: {
    			if (playlist != null) {
    				setRepeatMode(RepeatMode.OFF, null);
    				handled = true;
    			}
            	break;
            }

            case R.id.repeat_mode_single: {
    			if (playlist != null) {
    				setRepeatMode(RepeatMode.ONE_TRACK, null);
    				handled = true;
    			}
            	break;
            }

            case R.id.repeat_mode_all: {
    			if (playlist != null) {
    				setRepeatMode(RepeatMode.ALL_TRACKS, null);
    				handled = true;
    			}
            	break;
            }

            // Scrolls to the current track only when the service holds the same playlist and an
            // index is set, converting it to a list position by subtracting pageOffset; otherwise
            // a no-current-track toast appears.
            case R.id.goto_current_track: {
    			if (playlist != null) {
    				AudioService audioService = this.audioService;
    				if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1) {
    					getListView().setSelection(playlist.getCurrentIndex() - pageOffset);
    					handled = true;
    					break;
    				}
    			}
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	handled = true;
            	break;
            }

            default: {
            	break;
            }

        }
        // Unhandled items go first to MenuHelper and then, if it declines, to super.
        if (handled) {
        	retValue = true;
        }
        else {
        	retValue = MenuHelper.handleMenuItem(this, item);
        	if (!retValue) {
        		retValue = super.onOptionsItemSelected(item);
        	}
        }
        return retValue;
    }

	@Override
	protected void onPause() {
		ActivityHooks.notifyPause(this);
		super.onPause();
		// The list position is written on every pause so updateListAdapter can restore it later.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Each section (artist, album, year, stream status, description) is shown with its
				// heading and separator only when its text is non-empty, and all three views are
				// hidden otherwise; a missing title shows the track_has_no_title text.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (trackTitle != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							trackTitle.setText(trackInfoTitle);
						}
						else {
							trackTitle.setText(getString(R.string.track_has_no_title));	
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
					TextView artistName = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistSeparator != null) {
							artistSeparator.setVisibility(View.VISIBLE);
						}
						if (artistName != null) {
							artistName.setText(trackInfoArtist);							
							artistName.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistSeparator != null) {
							artistSeparator.setVisibility(View.GONE);
						}
						if (artistName != null) {
							artistName.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumSeparator = trackInfoView.findViewById(R.id.album_line);
					TextView albumName = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumSeparator != null) {
							albumSeparator.setVisibility(View.VISIBLE);
						}
						if (albumName != null) {
							albumName.setText(trackInfoAlbum);							
							albumName.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumSeparator != null) {
							albumSeparator.setVisibility(View.GONE);
						}
						if (albumName != null) {
							albumName.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearSeparator = trackInfoView.findViewById(R.id.year_line);
					TextView yearValue = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearSeparator != null) {
							yearSeparator.setVisibility(View.VISIBLE);
						}
						if (yearValue != null) {
							yearValue.setText(trackInfoYear);							
							yearValue.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearSeparator != null) {
							yearSeparator.setVisibility(View.GONE);
						}
						if (yearValue != null) {
							yearValue.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastValue = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastSeparator != null) {
							shoutcastSeparator.setVisibility(View.VISIBLE);
						}
						if (shoutcastValue != null) {
							shoutcastValue.setText(trackInfoShoutcast);							
							shoutcastValue.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastSeparator != null) {
							shoutcastSeparator.setVisibility(View.GONE);
						}
						if (shoutcastValue != null) {
							shoutcastValue.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionSeparator != null) {
							descriptionSeparator.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);							
							descriptionText.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog is laid out,
								// when the saved offset can be applied.
								scrollView.post(new AudioShowTrackInfoScroll(this, scrollView));
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionSeparator != null) {
							descriptionSeparator.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				// Live streams are fetched as text from their URI only when isNewMetadata reports
				// the URI as new; otherwise empty metadata is applied at once. Other items read
				// metadata from a packaged asset or from their URI. A null item shows a toast and
				// logs an analytics error.
				if (trackInfoItem != null) {
					AudioItem audioItem = trackInfoItem;
					if (audioItem.getTrackType().isLiveStream()) {
	        	    	String uri = audioItem.getUri();
	        	    	if (isNewMetadata(uri)) {
							trackInfoItem = audioItem;
	        				AsyncTextTask itemTask = new AsyncTextTask(new PlaylistTrackCallback(this, audioItem));
	        		    	trackInfoTask = itemTask;
	        	    		itemTask.execute(uri);		    	    	
	        	    	}
	        	    	else {
	        	    		applyTrackInfo(audioItem, StreamMetadata.empty());
	        	    	}
	        	    }
					else {
			    	    trackInfoItem = audioItem;
						PlaylistMetadataCallback metadataCallback = new PlaylistMetadataCallback(this, audioItem);
					    if (audioItem.isAsset()) {
							MetadataTask metadataTask = new MetadataTask(metadataCallback);
					    	trackInfoTask = metadataTask;
						    try {
								String uri = audioItem.getUri();
						    	String folder = playlist.getFolder();
						    	// Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a
						    	// null or empty folder gives "a.mp3".
						    	String assetFolder = (folder != null) && !"".equals(folder) ? (folder + "/") : "";
						    	String filePath = assetFolder + uri;
								AssetFileDescriptor afd = getAssets().openFd(filePath);
						    	metadataTask.execute(afd);	    	
							} catch (IOException e) {
								e.printStackTrace();
						    	trackInfoTask = null;
								trackInfoItem = null;
								if (mainHandler != null) {
						    		mainHandler.post(new PlaylistTrackInfoErrorTask(this, audioItem));
								}
							}

					    }
					    else {
							AsyncUrlTask urlTask = new AsyncUrlTask(metadataCallback);
					    	trackInfoTask = urlTask;
					    	urlTask.execute(audioItem.getUri());
					    }
	        	    }
				}
				else {
					if (mainHandler != null) {
				    	mainHandler.post(new PlaylistTrackInfoToastTask(this));				
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
    			break;
			}
			case 0: {
				DialogFactory.prepareDialog(dialog);
				break;
			}
			default: {
				break;
			}
		}
	}

    /**
     * Checks the submenu entries that match the stored shuffle order and repeat mode, so the menu
     * shows the current choice each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
        	SubMenu shuffleMode = shuffleModeItem.getSubMenu();
        	if (shuffleMode != null) {
                PlayOrder playOrder = getPlaylistMode();
                if (playOrder == PlayOrder.SEQUENTIAL) {
                    MenuItem modeItem = shuffleMode.findItem(R.id.shuffle_mode_off);
                    if (modeItem != null) {
                    	modeItem.setChecked(true);
                    }
                }
                else {
                    MenuItem modeItem = shuffleMode.findItem(R.id.shuffle_mode_on);
                    if (modeItem != null) {
                    	modeItem.setChecked(true);
                    }
                }
        	}
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
        	SubMenu shuffleMode = repeatModeItem.getSubMenu();
        	if (shuffleMode != null) {
                RepeatMode repeatMode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        modeItemId = R.id.repeat_mode_off;
                    	break;
                    }
                    case ONE_TRACK: {
                        modeItemId = R.id.repeat_mode_single;
                    	break;
                    }
                    case ALL_TRACKS: {
                        modeItemId = R.id.repeat_mode_all;
                    	break;
                    }
                    default: {
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem modeItem = shuffleMode.findItem(modeItemId);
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
		// Only expandable playlists react: a manager status of EXPANDED re-expands, SAVED reloads
		// with a 24-hour (86,400,000 ms) limit, and any other status does nothing.
		if (playlistExpandable) {
			ActivityHooks.notifyRestart();
			PlaylistStatus playlistStatus = Audio99197_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
        // Kept until onResume applies it to the list view and clears it, so it is applied once.
        listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
		ActivityHooks.notifyResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // The key names here must match the ones onCreate and onRestoreInstanceState read back.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
        	outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastMetadataHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
    	ActivityHooks.notifyStart(this);
		MenuHelper.restoreDefaultActivity(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with a START action and player type 0 unless a bind is already done or pending.
		if (!isBound && !bindRequested) {
			bindRequested = true;
			Intent play = new Intent("dalneNia.bangladesh.audio.action.START", null, this, AudioService.class);
			play.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
			bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, so repeated onStart calls do
		// not register it twice; onStop unregisters and clears all three.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("dalneNia.bangladesh.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET");
			filter.addAction("dalneNia.bangladesh.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver(this);
	        if (setRingtoneReceiver != null) {
	            registerReceiver(setRingtoneReceiver, filter);
	        }
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("dalneNia.bangladesh.Audio99197.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("dalneNia.bangladesh.Audio99197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("dalneNia.bangladesh.Audio99197.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("dalneNia.bangladesh.Audio99197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("dalneNia.bangladesh.Audio99197.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver(this);
	        if (playlistManagerReceiver != null) {
	            registerReceiver(playlistManagerReceiver, filter);
	        }
		}
		// Refreshes the seek bar now, since service broadcasts sent while stopped were not
		// received.
		updateSeekBar();
        Analytics.trackScreen(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Audio99197_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		if (isBound || bindRequested) {
	        unbindService(playerConnection);
	        isBound = false;		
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
		// The cached views are dropped so later calls look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityHooks.notifyStop(this);
        Analytics.endScreen(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}
	
	/**
	 * Only user drags update the shown time and stop the timer; on release the service seeks to
	 * the chosen position and a progress refresh is scheduled one second later.
	 */
	private class AudioSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	
		private final Audio99197 activity;
		
		public AudioSeekBarListener(Audio99197 activity) {
			this.activity = activity;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
			if (fromTouch) {
				setCurrentTime(TimeFormatter.formatTime(progress));
				activity.progressTimer.stop();
				activity.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (activity.audioService != null) {
				activity.audioService.seekTo(seekBar.getProgress());
				activity.seekBar.postDelayed(activity.progressRunnable, 1000);
			}
		}
		
    }

	/**
	 * Acts only while the service is playing this screen's playlist; broadcasts about any other
	 * playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
	
		final Audio99197 activity;
		
		public AudioServiceReceiver(Audio99197 activity) {
			this.activity = activity;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();	
			if (activity.isPlayingPlaylist()) {
				if ("dalneNia.bangladesh.broadcast.STATE_CHANGED".equals(action)) {
					String playerStateName = intent.getStringExtra("dalneNia.bangladesh.extra.STATE");
					
					int playerType = intent.getIntExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
					
					PlayerState playerState = PlayerState.valueOf(playerStateName);
					switch (playerState) {
						// A new track resets the bar and time to 0 and shows the service's
						// now-playing title.
						case Preparing: {
							if (activity.audioService != null) {
								activity.setTrackTitle(activity.audioService.getNowPlayingText());
							}
							activity.updatePlayPauseButtons(true);
							if ((activity.progressTimer != null) && (activity.currentTimeView != null)) {
								activity.progressTimer.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
							if (activity.seekBar != null) {
								activity.seekBar.setProgress(0);
							}
							activity.setCurrentTime("0:00");
							break;
						}
						case Playing: {
							activity.updateSeekBar();
							activity.updatePlayPauseButtons(true);
							if ((activity.progressTimer != null) && (activity.currentTimeView != null)){
								activity.progressTimer.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						// Clears the title unless it is already the no_track text.
						case Stopped: {
							if (activity.seekBar == null) {
								activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
							}
							if (activity.seekBar != null) {
								activity.seekBar.setProgress(0);
							}
							activity.setCurrentTime("0:00");
							activity.updatePlayPauseButtons(false);
							if ((activity.progressTimer != null) && (activity.currentTimeView != null)){
								activity.progressTimer.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
							if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
								activity.setTrackTitle("");
							}
							break;
						}
						// The timer is started only on pause and stopped on every other listed
						// state.
						case Paused: {
							activity.updatePlayPauseButtons(false);
							if (activity.progressTimer != null) {
								activity.progressTimer.start();
							}
							break;
						}
						default: {
							break;
						}
					}
					// Rows redraw after any state change so the list can show the new state.
					BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else if ("dalneNia.bangladesh.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						int currentPosition = intent.getIntExtra("dalneNia.bangladesh.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(currentPosition);
						activity.setCurrentTime(TimeFormatter.formatTime(currentPosition));
					}
				}
				else if ("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String serviceStatusText = intent.getStringExtra("dalneNia.bangladesh.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string; while the player is stopped, any
					// other text is replaced by "" unless the title already shows no_track.
					if ((serviceStatusText == null) || (serviceStatusText.length() == 0)) {
						serviceStatusText = activity.getString(R.string.no_track);						
					}
					else if ((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped)) {
						if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							serviceStatusText = "";
						}
					}
					activity.setTrackTitle(serviceStatusText);
                }
                else if ("dalneNia.bangladesh.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("dalneNia.bangladesh.broadcast.ERROR".equals(action)) {
                	String errorMessage = intent.getStringExtra("dalneNia.bangladesh.extra.ERROR_MESSAGE");
                	if (errorMessage != null) {
						activity.setTrackTitle(errorMessage);
                	}
                }
			}
		}

	}
	
	/**
	 * Applies the manager's results: NOT_LOADED falls back to expandPlaylist, LOADED and EXPANDED
	 * install the new list, and ERROR with ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		final Audio99197 activity;
		
		public PlaylistManagerReceiver(Audio99197 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("dalneNia.bangladesh.Audio99197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				activity.expandPlaylist();
			}
			else if ("dalneNia.bangladesh.Audio99197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before activity.playlist is replaced, so it compares the service's
				// playlist with the old list; a service with no playlist counts as playing ours,
				// and no bound service counts as not.
				boolean audioPlayingOurPlaylist = ((activity.audioService != null) ? ((activity.audioService.getPlaylist() == null) ? true : activity.audioService.getPlaylist().matches(activity.playlist)) : false);
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getPlaylistMode();
				Playlist loadedPlaylist = Audio99197_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list takes the stored repeat mode and play order rather than
					// whatever it was saved with.
					activity.playlist = loadedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					activity.updateServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					activity.savePlaylist();
					if (audioPlayingOurPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.setStartPosition(0);
					}
					// With the service paused on this playlist, the timer is restarted so the
					// paused display resumes.
					activity.updateSeekBar();
					if ((activity.audioService != null) && activity.isPlayingPlaylist()) {
						if (activity.audioService.getState() == PlayerState.Paused) {
							if (activity.progressTimer != null) {
								activity.progressTimer.start();
							}
						}
					}				
				}
			}
			else if ("dalneNia.bangladesh.Audio99197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same order as the loaded case, but no save call here, since expandPlaylist asked
				// the manager to save after expanding; the spinner is hidden even when no playlist
				// is returned.
				boolean oursPlaylist = (activity.audioService != null) ? ((activity.audioService.getPlaylist() == null) ? true : activity.audioService.getPlaylist().matches(activity.playlist)) : false;
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getPlaylistMode();
				Playlist loadedPlaylist = Audio99197_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					activity.playlist = loadedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					activity.updateServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					if (oursPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.setStartPosition(0);
					}
				}
				activity.hideRefreshProgress();
			}
			else if ("dalneNia.bangladesh.Audio99197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("dalneNia.bangladesh.Audio99197.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS");
	    		if (statusString != null) {
	    			// PlaylistStatus.valueOf throws IllegalArgumentException for a status name
	    			// matching no constant.
	    			PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	    			switch (status)
	    			{
	    				case ERROR_EXPANDING: {
	    		    		activity.hideRefreshProgress();
	    					break;
	    				}
	    				default: {
	    					break;
	    				}
	    			}
	    		}
	    	}
		}

	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		Audio99197 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling on this screen.
		}

	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		final Audio99197 activity;
		
		public SetRingtoneReceiver(Audio99197 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		    if (!"dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"dalneNia.bangladesh.SetRingtoneService.ERROR".equals(action);
		    }
		}
	
	}
	
}
