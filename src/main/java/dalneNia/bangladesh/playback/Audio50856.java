/*
 * Presents a playlist of audio tracks as a list with play, pause, stop, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService by sending it intents
 * carrying the action names the service exposes. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved by Audio50856_PlaylistManager,
 * whose broadcasts swap in the new playlist, hand it to the service and refresh the list. Service
 * broadcasts update the seek bar, time labels, title and buttons, but only while the service holds
 * this playlist. Shuffle and repeat modes persist in shared preferences. Service binding and all
 * receivers are set up in onStart and released in onStop.
 */
package dalneNia.bangladesh.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * Acts as its own click listener, so the transport buttons and both indicator boxes share one
 * onClick that dispatches on the view id.
 */
public class Audio50856 extends SherlockListActivity implements
		View.OnClickListener {

	private static boolean debug = true;

	/**
	 * Named preferences file holding the shuffle and repeat modes; list scroll position and player
	 * state go to the activity's own getPreferences file instead.
	 */
	public static final String SHARED_PREFS_NAME = "dalneNia.bangladesh.AudioActivity";
	private static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
	/**
	 * These four keys are written by savePosition into getPreferences; refreshList reads the index
	 * and top back to restore the list's scroll position.
	 */
	private static final String STATE_PREFS_KEY = "playerState";
	private static final String LIST_INDEX_PREFS_KEY = "listIndex";
	private static final String LIST_TOP_PREFS_KEY = "listTop";
	private static final String CURRENT_TRACK_PREFS_KEY = "currentTrack";

	/**
	 * Ids for the managed dialogs: onCreateDialog builds each one and onPrepareDialog fills it
	 * before every showing.
	 */
	private static final int DIALOG_WORKING = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static HomeAsUpHelper resourceLookup = new HomeAsUpHelper();

	/**
	 * The four resource arrays describe the tracks; onCreate passes them to setTracks for a direct
	 * build, expandPlaylist sends them as extras to the playlist manager, and
	 * Playlist.isExpandable inspects the types and files arrays.
	 */
	private static final int FILES_RES_ID = R.array.Audio50856_track_files;
	private static final int TITLES_RES_ID = R.array.Audio50856_track_titles;
	private static final int DESCRIPTIONS_RES_ID = R.array.Audio50856_track_descriptions;
	private static final int TYPES_RES_ID = R.array.Audio50856_track_types;

	/**
	 * -1 means not yet resolved; onCreate fills it from MenuHelper.resolveDefaultIndex once.
	 */
	int themeId = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Null until built in onCreate or delivered by PlaylistManagerReceiver, so every use checks it
	 * first.
	 */
	Playlist playlist;

	/**
	 * Track info fields are filled by setTrackInfo, saved and restored through the instance state,
	 * and read by onPrepareDialog; a null or empty value hides that row of the info dialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * True from infoTask.onPostExecute until the info dialog is confirmed or cancelled;
	 * onPrepareDialog fills the views only while it holds.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll position of the info dialog, saved on rotation and reapplied by a posted scrollTo; a
	 * fresh showing resets it to 0.
	 */
	int trackScrollY;

	/**
	 * Inflated each time onCreateDialog builds DIALOG_TRACK_INFO and searched by onPrepareDialog
	 * and onSaveInstanceState.
	 */
	private View infoView;

	/**
	 * Captured in onSaveInstanceState, held from onRestoreInstanceState, then applied once in
	 * onResume and cleared.
	 */
	private Parcelable listState;

	/**
	 * One Toast reused by showToast, so a new message replaces the shown one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Added to list positions to get playlist indices, and subtracted when scrolling to the
	 * current track.
	 */
	private int listOffset;

	/**
	 * Set when a refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu then shows the spinner and the flag is cleared.
	 */
	private boolean refreshInProgress;
	/**
	 * True when the playlist goes through the playlist manager's load, expand and save cycle
	 * instead of being built directly.
	 */
	private boolean playlistExpandable;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * True between onRetainNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set from playlistExpandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Set when the binding connects and cleared on disconnect and in onDestroy; callers check for
	 * null because binding completes asynchronously.
	 */
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * When this is null, cache actions fall back to starting AudioCacheService with an intent.
	 */
	AudioCacheService cacheService;
	boolean cacheServiceBound;

	/**
	 * The two flags together stop onStart from binding twice and tell onStop whether to unbind;
	 * bindRequested covers the gap between bindService and onServiceConnected.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * The refresh menu item, null before the menu exists or when it was removed;
	 * showRefreshProgress puts an indeterminate progress view on it.
	 */
	private MenuItem refreshItem;

	/**
	 * Gates for the context menu's ringtone, notification, alarm and share entries and for the
	 * options menu share item; all start true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Set on connection when audioService.isStopped() is true. refreshList then starts track 0 and clears
	 * the flag.
	 */
	boolean needsRefresh;

	/**
	 * The views below are looked up lazily with findViewById and cached; onStop clears
	 * trackTitleView and seekBar so they are looked up again.
	 */
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	SeekBar seekBar;
	private ImageView backgroundImage;

	/**
	 * updatePlayPauseButtons keeps exactly one of the two buttons visible.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Last text passed to setTrackTitle, saved as StatusText and reapplied in onCreate after
	 * recreation.
	 */
	String statusText;

	/**
	 * Hands metadata to the main thread and opens the info dialog; onStop cancels it.
	 */
	private infoTask infoTask;

	/**
	 * Stream URL whose status fetch ended with ERROR_NOT_STATUS_PAGE; while it matches,
	 * hasNewTrackInfo is false and the info dialog opens with empty metadata without a fetch.
	 * Saved across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * The item whose info is being fetched; saved as a Parcelable so a recreated activity knows a
	 * fetch was pending, and cleared by postTrackInfo or by cancelling the progress dialog.
	 */
	AudioItem pendingItem;

	/**
	 * The metadata fetch in flight; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by postTrackInfo.
	 */
	AsyncTrackTask pendingTask;

	boolean dialogPending = false;

	/**
	 * Created with the activity on the main thread, so the runnables posted to it run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	ExpandTask expandTask;

	/**
	 * Receives the AudioService binder; a connection that arrives while finishing is ignored, so
	 * the activity never keeps a service reference then.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (!isFinishing()) {
				audioService = (AudioService) ((ServiceBinder) service)
						.getService();
				serviceBound = true;
				if (audioService != null) {
					// A stopped service sets needsRefresh, which makes the next refreshList start
					// track 0 once both playlist and service are present.
					if (audioService.isStopped()) {
						needsRefresh = true;
					}
					updateSeekBar();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			audioService = null;
			serviceBound = false;
		}
	};

	/**
	 * Tracks the cache service binding; cacheServiceBound moves together with cacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service)
					.getService();
			cacheServiceBound = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheService = null;
			cacheServiceBound = false;
		}
	};

	// Toggles the current time display while playback is paused.
	ProgressTicker ticker = new ProgressTicker(new Runnable() {
		// Each tick flips the current time between visible and invisible, making it blink;
		// resumeTimeDisplay stops the ticker and forces it visible again.
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE
								: View.VISIBLE);
			}
		}
	});

	/**
	 * Posted by updateSeekBar with a one second delay; once onStop clears seekBar the run does
	 * nothing and posts nothing, so the one-second chain ends.
	 */
	Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null) {
				updateSeekBar();
			}
		}
	};

	/**
	 * A title "Song" with artist "Band", album "Live" and an empty year gives "Song (Band, Live)".
	 * When hasShareableUri() is true, a space and the URI are appended. With no title, the URI alone
	 * is used, or an empty string.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the present parts are joined by ", " in artist, album, year order: album
				// "Live" and year "1999" with no artist give " (Live, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					} else if (hasAlbum) {
						text += album;
						if (hasYear)
							text += ", " + year;
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.hasShareableUri()) {
					if (text.length() > 0)
						text += " ";
					text += item.getUri();
				}
			} else {
				// In this branch the URI is used without the hasShareableUri check.
				String u = item.getUri();
				if (u != null && u.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		}
		// The text is wrapped in the listening_to format; an empty result stays empty so callers
		// can substitute the app name.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// The hook is notified before super, which by default finishes the activity.
		ActivityHooks.notifyBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		// Play selects this playlist on the service and asks it to play the playlist's current
		// index, or index 0 without a playlist; nothing happens until the service is bound.
		if (id == R.id.play) {
			if (audioService != null) {
				// Make sure this playlist is selected.
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(0);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra(
						"dalneNia.bangladesh.extra.TRACK_INDEX",
						playlist == null ? 0 : playlist.getCurrentIndex());
				intent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
				startService(intent);
				Analytics.trackEvent("Audio", "Play", "Audio50856");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// With the service on this playlist the service moves to the previous track; otherwise
			// only the local current index moves and the list redraws, without starting playback.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			// Mirrors the previous button, moving forward with TrackAdvance.MANUAL when the
			// service is not on this playlist.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveToNext(TrackAdvance.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle_box) {
			// The shuffle box toggles between the two orders; any order other than SEQUENTIAL
			// switches to SEQUENTIAL.
			if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
				setPlaylistMode(PlayOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(PlayOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat_box) {
			// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
			// for each.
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
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;

		// onCreateContextMenu stores the adapter position as the item id and the action as the
		// group id, so the playlist index is position plus listOffset; an id of -1 goes to super.
		int listIndex = item.getItemId();
		if (listIndex != -1) {
			handled = true;
			listIndex += listOffset;

			switch (item.getGroupId()) {
			// Groups 1 to 3 set the track as ringtone, notification or alarm sound, each only
			// while its gate flag is true.
			case 1:
				if (ringtoneEnabled)
					setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (notificationEnabled)
					setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (alarmEnabled)
					setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
				break;
			case 4:
				// Share sends the track's listening text, or the app name text when it is empty;
				// on a missing item or playlist the intent stays null and only a toast appears.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(listIndex);
						if (trackItem != null) {
							String text = buildListeningText(trackItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										MenuHelper.getAppName(Audio50856.this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(Audio50856.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio50856.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			// Track info stores the item in pendingItem before showDialog, because onPrepareDialog
			// reads it to start the fetch.
			case 6:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(listIndex);
					if (item2 != null) {
						item2.getTrackType().isLiveStream();
						pendingItem = item2;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(listIndex);
					// Groups 11 and 12 act only when isDownloadable() is true and isLiveStream() is false. With the
					// cache service bound they call it directly, and otherwise they start
					// AudioCacheService with a DOWNLOAD intent. The two groups differ only in the
					// final boolean on each path: true for 11 and false for 12.
					if (item2 != null && item2.isDownloadable()
							&& !item2.getTrackType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(item2.getUri(), false, true);
						} else {
							Intent intent = new Intent(
									"dalneNia.bangladesh.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"dalneNia.bangladesh.extra.FROM_URI",
									item2.getUri());
							intent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY",
									true);
							startService(intent);
						}
						Analytics.trackEvent("Audio", "Play", "Audio50856");
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(listIndex);
					if (item2 != null && item2.isDownloadable()
							&& !item2.getTrackType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(item2.getUri(), false, false);
						} else {
							Intent intent = new Intent(
									"dalneNia.bangladesh.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"dalneNia.bangladesh.extra.FROM_URI",
									item2.getUri());
							intent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service; without it this does nothing.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(listIndex);
					if (item2 != null)
						cacheService.cancelDownload(item2.getUri());
				}
				break;
			// Groups 14 and 15 both start the track and log a play event.
			case 14:
				playTrack(listIndex);
				Analytics.trackEvent("Audio", "Play", "Audio50856");
				break;
			case 15:
				playTrack(listIndex);
				Analytics.trackEvent("Audio", "Play", "Audio50856");
				break;
			case 16:
				// This acts only while the service is on this playlist and playlist.isCurrentIndex(listIndex)
				// holds. It sends the same service action as the pause button.
				if (audioService != null && playlist != null) {
					boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listIndex);
					if (sameService) {
						audioService.setPlayerType(0);
						audioService.setResumeEnabled(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Same conditions as group 16, but sends the stop action.
			case 17:
				if (audioService != null && playlist != null) {
					boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listIndex);
					if (sameService) {
						audioService.setPlayerType(0);
						audioService.setResumeEnabled(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// cacheService.setProgress(playlist.getUriAt(listIndex), 0) runs on both paths when the cache is bound.
			// The list redraws only if the service matched or the cache call was made.
			case 18:
				if (audioService != null && playlist != null) {
					boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listIndex);
					boolean changed = false;
					if (sameService) {
						audioService.setPlayerType(0);
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);
						changed = true;
						if (cacheService != null)
							cacheService.setProgress(playlist.getUriAt(listIndex), 0);
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUriAt(listIndex), 0);
						changed = true;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Delete goes straight to the bound cache service, or otherwise through a DELETE
			// intent to AudioCacheService with the item's URI.
			case 19:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(listIndex);
					if (item2 != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item2.getUri());
						} else {
							Intent intent = new Intent(
									"dalneNia.bangladesh.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"dalneNia.bangladesh.extra.FROM_URI",
									item2.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups return super's answer directly instead of reporting handled.
				return super.onContextItemSelected(item);
			}

		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById below.
		setContentView(R.layout.audio_list);

		ViewStub musicControlsStub;
		// The music controls are inflated from a stub; if inflation yields nothing the stub is
		// hidden.
		musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id it has in its own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			} else {
				// The title view of the inflated controls gets a fixed grey text colour.
				TextView trackTitleTextView = (TextView) inflated
						.findViewById(R.id.track_title);
				if (trackTitleTextView != null) {
					try {
						trackTitleTextView.setTextColor(Color.parseColor("#5e5e5e"));
					} catch (IllegalArgumentException e) {
						// Keep the default text colour.
					}
				}
			}
		}

		// The lookups are cached in fields so updatePlayPauseButtons can reuse them.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicatorBox != null) {
			shuffleIndicatorBox.setOnClickListener(this);
		}

		View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicatorBox != null) {
			repeatIndicatorBox.setOnClickListener(this);
		}

		Analytics.initialize(this);

		// Resolved only while still -1.
		if (themeId == -1)
			themeId = MenuHelper.resolveDefaultIndex(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.configureActionBar(actionBar, false,
					resourceLookup.shouldUseHomeAsUp(this, "button_grid"));
			MenuHelper.applyDefaultActivity(this, actionBar, themeId);
		}

		ListView listView = getListView();
		// Registering the list makes a long press call onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader2.loadImage(backgroundImage, getResources(),
					R.drawable.audio50856_background_image);

		boolean checkingTrackInfo = false;

		// Instance state restores the info dialog's contents, the pending fetch, the status text
		// and the refresh flags; checkingTrackInfo notes a fetch that was in flight.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				checkingTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshInProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Cleared here so only a new service connection can request automatic playback.
		needsRefresh = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file, passing
		// a maximum age of 0 while track info is open or pending and otherwise 86400000 ms, which
		// is 24 hours; a non-expandable one is built at once from the resource arrays with the
		// stored order and repeat mode.
		if (!Audio50856_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, TYPES_RES_ID, FILES_RES_ID);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || checkingTrackInfo ? 0L
						: 86400000L);

			} else {
				playlist = new PlaylistExpander(this)
						.setPath("Audio50856/playlist_201219_215647_50856")
						.setTracks(this, FILES_RES_ID, TITLES_RES_ID,
								DESCRIPTIONS_RES_ID, TYPES_RES_ID)
						.setBuildMode(PlaylistBuildMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();
				refreshList(listView);
			}

		} else {
			// While the manager is busy its result arrives by broadcast; on a fresh start the
			// refresh action still needs deciding, and an expansion in progress shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, TYPES_RES_ID, FILES_RES_ID);
				needRefreshAction = playlistExpandable;
			}

			if (Audio50856_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.attachRootView(this, (LinearLayout) findViewById(R.id.contentLayout));

		ActivityThemer.applyTheme(this);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Converts the adapter position into a playlist index.
		int listIndex = info.position + listOffset;

		boolean hasAudioItem = playlist != null && playlist.isValidIndex(listIndex);
		// Menu entries appear only for a valid index; each uses the position as its id so
		// onContextItemSelected can add listOffset again.
		if (hasAudioItem) {
			AudioItem trackItem = playlist.getItem(listIndex);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.getTitle());
				int groupId = 6;
				menu.add(groupId, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, as canSetRingtone reports.
			if (ringtoneEnabled && canSetRingtone())
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Each case creates a managed dialog; removeDialog in the listeners discards it so the
		// next showDialog builds a new one.
		case DIALOG_WORKING:
			dialog = DialogFactory.createDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(Audio50856.this);
			// A new info view is inflated for each dialog and kept in infoView for onPrepareDialog
			// and onSaveInstanceState.
			infoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									showingTrackInfo = false;
									removeDialog(DIALOG_TRACK_INFO);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
							removeDialog(DIALOG_TRACK_INFO);
						}
					}).create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch with interruption and clears
			// pendingItem, so the fetch is not restarted or saved.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
					}
					pendingItem = null;
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);

		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share provider gets a history file name and a share intent built when the menu is
		// created.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) item
						.getActionProvider();
				if (actionProvider != null) {
					actionProvider.a("share_history.xml");
					actionProvider.a(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		MenuHelper.inflateMenuItems(inflater, menu);

		// The refresh item is kept only when needRefreshAction holds; a spinner requested earlier
		// is shown now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.notifyDestroy(this);
		super.onDestroy();
		// Stops the blink ticker and cancels any fetch so no callback reaches the destroyed
		// activity, then drops the background drawables.
		ticker.stop();
		AudioService service = audioService;
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative indices are ignored; others start that track.
		int listIndex = position + listOffset;
		if (listIndex >= 0) {
			playTrack(listIndex);
			Analytics.trackEvent("Audio", "Play", "Audio50856");
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean itemSelected = false;
		switch (itemId) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			itemSelected = true;
			break;
		// savePosition runs before the expansion so refreshList can restore the same scroll
		// position afterwards.
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio50856");
			Analytics.trackEvent("Audio", "Refresh", null);
			itemSelected = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			itemSelected = true;
			break;

		// The shuffle items leave itemSelected false, so they also reach MenuHelper and super.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;

		// The repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				itemSelected = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				itemSelected = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				itemSelected = true;
			}
			break;

		// Scrolls to the current track only while the service holds this playlist and has a
		// current index; otherwise a toast appears, and the item counts as handled either way.
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
				if (service != null && playlist.isSameAs(service.getPlaylist()) && playlist.getCurrentIndex() != -1) {
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					itemSelected = true;
					break;
				}
			}
			Toast.makeText(Audio50856.this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			itemSelected = true;
			break;
		}
		// Items not handled here go to MenuHelper, then to super.
		if (!itemSelected)
			itemSelected = MenuHelper.handleMenuItem(this, item);
		if (!itemSelected)
			itemSelected = super.onOptionsItemSelected(item);
		return itemSelected;
	}

	@Override
	protected void onPause() {
		ActivityHooks.notifyPause(this);
		super.onPause();
		// Saving the scroll position here keeps it for refreshList after the activity returns.
		savePosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// For each of artist, album, year, status and description the heading, divider and
			// text are shown when the value is non-empty and hidden with GONE otherwise.
			if (showingTrackInfo && infoView != null) {
				TextView titleText = (TextView) infoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						titleText.setText(trackTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoView
						.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoView
						.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoView
						.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = infoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoView
						.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = infoView
						.findViewById(R.id.description_heading);
				View descriptionLine = infoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoView
						.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) infoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because the new text is not laid out yet; run
							// later, scrollTo can reach trackScrollY.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A live stream with a URL other than lastBadHtml is fetched with AsyncTextTask, and a
			// repeat of that URL opens with empty metadata. An asset file goes to MetadataTask
			// through an asset file descriptor; any other track goes to AsyncUrlTask.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					if (hasNewTrackInfo(item.getUri())) {
						pendingItem = item;
						// AsyncTextTask reads and parses the stream's status page itself.
						LoadListener listener = new LoadListener() {

							public void onMetadata(StreamMetadata metadata) {
								// A null metadata still reaches setTrackInfo, which then shows
								// only the title and leaves trackShoutcast empty.
								postTrackInfo(item, metadata);
							}

							public void onError(String url, int code) {
								// When the answer is no status page, the stream URL is kept and
								// later compared in hasNewTrackInfo.
								if (code == AsyncTextTask.ERROR_NOT_STATUS_PAGE)
									lastBadHtml = url;
							}
						};

						AsyncTextTask task = new AsyncTextTask(
								listener);
						pendingTask = task;

						task.execute(new String[] { item.getUri() });
					} else {
						postTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					final AudioItem finalItem = item;
					MetadataCallback listener1 = new MetadataCallback() {

						public void onMetadata(TrackMetadata metadata) {
							// setTrackInfo shows a stream's status only, so a file's tags are
							// not shown: the dialog gets the item's own title and description.
							postTrackInfo(finalItem, StreamMetadata.empty());
						}
					};

					if (finalItem.isAsset()) {
						MetadataTask task = new MetadataTask(
								listener1);
						pendingTask = task;
						try {
							String path = finalItem.getUri();
							// The asset path is prefixed with the playlist folder when one is set:
							// folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
							String playlistFolder = playlist.getFolder();
							if (playlistFolder != null
									&& !"".equals(playlistFolder)) {
								path = playlistFolder + "/" + path;
							}
							task.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(path) });
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still opens with the
							// item's own title and description, posted to run after this
							// preparation.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										postTrackInfo(finalItem, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						AsyncUrlTask task = new AsyncUrlTask(
								listener1);
						pendingTask = task;
						task.execute(new String[] { finalItem.getUri() });
					}
				}
			} else {
				// With no item the progress dialog is removed by a posted runnable, after this
				// preparation returns, and an error toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio50856.this,
									R.string.error_can_not_get_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == DIALOG_WORKING) {
			// The working dialog is prepared by DialogFactory.
			DialogFactory.prepareDialog(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu is shown, the submenu entry matching the stored shuffle and repeat
		// modes is checked; unknown repeat modes check the off entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				int id = getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem checkedItem = subMenu.findItem(id);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
				}
				MenuItem checkedItem = subMenu.findItem(id);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expanded playlist is expanded again and a saved one is loaded with a 24
		// hour maximum age; other statuses change nothing.
		if (playlistExpandable) {
			ActivityHooks.notifyRestart();

			PlaylistStatus status = Audio50856_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Held until onResume applies it to the list.
		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			this.getListView().onRestoreInstanceState(listState);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys written here must match those read in onCreate and onRestoreInstanceState.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is showing; otherwise the key is
		// absent and onCreate reads 0.
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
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

		// Binding uses the START action with BIND_AUTO_CREATE, so the service is created if it is
		// not running.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("dalneNia.bangladesh.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, keeping registrations paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("dalneNia.bangladesh.broadcast.STATE_CHANGED");
			filter.addAction("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("dalneNia.bangladesh.broadcast.POSITION_CHANGED");
			filter.addAction("dalneNia.bangladesh.broadcast.TRACK_CHANGED");
			filter.addAction("dalneNia.bangladesh.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET");
			filter.addAction("dalneNia.bangladesh.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"dalneNia.bangladesh.Audio50856.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("dalneNia.bangladesh.Audio50856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("dalneNia.bangladesh.Audio50856.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("dalneNia.bangladesh.Audio50856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("dalneNia.bangladesh.Audio50856.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		// The service may not be connected yet; onServiceConnected calls updateSeekBar again.
		updateSeekBar();
		Analytics.trackScreen(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable
				&& !Audio50856_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		// Unbinds whenever a bind was requested, even if the connection never arrived.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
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

		// Cleared so the next updateSeekBar refreshes the title from the service and the seek bar
		// is looked up again.
		trackTitleView = null;
		seekBar = null;

		// The spinner is hidden while stopped; refreshInProgress is cleared too.
		hideRefreshProgress();

		ActivityHooks.notifyStop(this);

		Analytics.endScreen(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Plays the specified track in the current playlist.
	 * 
	 * @param number
	 *            Zero-based track number.
	 */
	private void playTrack(int number) {
		// The local current index changes even when no service is bound; playback starts only with
		// a bound service and a non-null adapter item.
		if (playlist != null)
			playlist.setCurrentIndex(number);

		AudioItem audioItem = (AudioItem) getListAdapter().getItem(number);
		if (audioItem != null && audioService != null) {

			// The service gets this playlist with resume disabled and a play intent carrying the
			// track index.
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(0);
			audioService.setResumeEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", number);
			startService(intent);

			// Clearing the cached title view makes the next updateSeekBar take the title from the
			// service.
			trackTitleView = null;

			// A service reference without a binding is bound again with the same play intent.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private boolean canSetRingtone() {
		// Devices without a telephony manager are assumed able to set a ringtone; otherwise a
		// phone type of PHONE_TYPE_NONE rules it out.
		boolean canSetRingtone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
			canSetRingtone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return canSetRingtone;
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A playing service takes precedence: its getNowPlayingText() title, unless it equals
	 * no_track, plus the item's URI when hasShareableUri() holds. Without that, the playlist's
	 * current item is used when getCurrentIndex() is not -1. If both give nothing, the text falls
	 * back to MenuHelper's.
	 */
	private Intent buildShareIntent() {
		String text = "";
		// A title equal to the no_track string is skipped, so the result may be just the shareable
		// URI.
		if (audioService != null && audioService.isPrepared()) {
			String audioServiceTitle = audioService.getNowPlayingText();
			if (audioServiceTitle != null
					&& audioServiceTitle.length() > 0
					&& !audioServiceTitle
							.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, audioServiceTitle);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.hasShareableUri()) {
				if (text.length() > 0)
					text += " ";
				text += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			text = buildListeningText(item);
		}
		// With nothing to share the text names the app instead.
		if (text.length() == 0) {
			text = getString(R.string.listening_to,
					MenuHelper.getAppName(Audio50856.this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);

		return intent;
	}

	final void expandPlaylist() {
		// The manager gets a playlist holding only path, order, repeat mode and owner through
		// setCurrentPlaylist; the track arrays travel as extras, and the result arrives as
		// PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent(
				"dalneNia.bangladesh.Audio50856.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio50856_PlaylistManager.class);
		Playlist playlist = new PlaylistExpander(this)
				.setPath("Audio50856/playlist_201219_215647_50856")
				.setBuildMode(PlaylistBuildMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setOwner(getClass().getName())
				.build();
		if (playlist != null) {
			Audio50856_PlaylistManager.setCurrentPlaylist(playlist);

			intent.putExtra(
					"dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID",
					FILES_RES_ID);
			intent.putExtra(
					"dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID",
					TITLES_RES_ID);
			intent.putExtra(
					"dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					DESCRIPTIONS_RES_ID);
			intent.putExtra(
					"dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					TYPES_RES_ID);

			intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME",
					"Audio50856_playlist.json");
			// Asks the manager to save the playlist file after expanding.
			intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			startService(intent);

			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
			showRefreshProgress();
		} else {
			// If no playlist could be built, the list is redrawn with the existing one.
			Toast.makeText(Audio50856.this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the playlist instead.
		Intent intent = new Intent(
				"dalneNia.bangladesh.Audio50856.PlaylistManager.action.LOAD", null,
				this, Audio50856_PlaylistManager.class);
		intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME",
				"Audio50856_playlist.json");
		intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void showRefreshProgress() {
		// Without the menu item the request is remembered in refreshInProgress for
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playing and the service holds this playlist; play shows in every
		// other case.
		boolean playingPlaylist = isPlaying && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * This tells whether the service's playlist matches this activity's playlist through
	 * isSamePlaylist(), not whether audio is currently playing.
	 */
	final boolean isPlayingPlaylist() {
		boolean isPlayingPlaylist = audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlayingPlaylist;
	}

	/**
	 * Views are looked up once and reused; a missing view makes the call do nothing.
	 */
	final void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// Also resets the time label to 0:00.
		setCurrentTime("0:00");
	}

	private void resumeTimeDisplay() {
		// Does nothing until the current time view has been looked up.
		if (ticker != null && currentTimeView != null) {
			ticker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void pauseTimeDisplay() {
		if (ticker != null) {
			ticker.start();
		}
	}

	final void updateSeekBar() {

		// The seek bar is looked up again on each call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			// The bar is enabled only while the service holds this playlist; otherwise it is
			// disabled and left as is.
			if (audioService != null && isPlayingPlaylist()) {

				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {

					// The maximum is the service's duration, the same unit as getPosition, so
					// progress maps onto the bar directly.
					seekBar.setMax(audioService.getDuration());

					// playTrack and onStop null trackTitleView, which is what makes the next call
					// here refresh the title from getNowPlayingText(); while the view is cached the title is left
					// alone.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int progress = audioService.getPosition();
					// A position or duration of -1 shows as 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.formatTime(duration));
					else
						setTotalTime("0:00");
					// While isPlaying() holds, progressUpdater runs this method again after 1000 ms, which
					// keeps the bar moving once per second.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);

				}

				// A new listener is installed on each call.
				seekBar.setOnSeekBarChangeListener(new PlaybackProgressListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Sets the selected track as ring tone, notification or alarm sound.
	 * 
	 * @param trackNumber
	 *            Zero-based track number.
	 * @param ringtoneType
	 *            The RingtoneManager TYPE_ as chosen by the user.
	 */
	private void setAsSound(int trackNumber, int ringtoneType) {
		// The checks run in order: storage mounted, a playlist, a valid index, not a live stream,
		// and for ringtones a phone radio; each failure shows its own toast.
		String state = Environment.getExternalStorageState();
		// Environment.MEDIA_MOUNTED means we can read/write external storage.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackNumber) ? playlist
						.getItem(trackNumber) : null;
				if (item != null) {
					// Live streams can't be used as sounds.
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(
								Audio50856.this,
								getString(
										R.string.unable_to_set_live_stream,
										getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!canSetRingtone()
								&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio50856.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// Let SetRingtoneService set the sound.
							Intent intent = new Intent(
									Audio50856.this,
									SetRingtoneService.class);
							// The service gets the item, the playlist folder and the sound type;
							// its RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
							intent.putExtra(
									"dalneNia.bangladesh.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"dalneNia.bangladesh.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"dalneNia.bangladesh.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio50856.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio50856.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					Audio50856.this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	private String getTypeLabel(int ringtoneType) {
		String label;
		switch (ringtoneType) {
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
			// Only the three RingtoneManager types shown have labels; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}

	final void setTrackTitle(String text) {
		// statusText is kept even when the view is missing, so the text survives recreation.
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	boolean isCached(String uri) {
		// True only with a bound cache service, a non-empty URI and an existing file at the path
		// the service returns.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	private boolean hasNewTrackInfo(String latestHtml) {
		// False for a null URL or one equal to lastBadHtml.
		boolean hasNewTrackInfo = latestHtml != null
				&& !latestHtml.equals(lastBadHtml);
		return hasNewTrackInfo;
	}

	private void postTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clearing the pending fields first keeps a recreated activity from restarting the fetch,
		// and the post makes infoTask start on the main thread whatever thread the callback used.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					infoTask = new infoTask(item);
					infoTask.execute(new StreamMetadata[] { metadata });
				}
			});
		}
	}

	/**
	 * A metadata object that is the same instance as StreamMetadata.empty() is handled like null.
	 * With a non-empty song title, the title becomes the item title, two line separators and the song
	 * title: "Radio" and "Song" give "Radio", a blank line, then "Song". Artist, album and year are
	 * always cleared, so their rows are hidden in the dialog.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			} else {
				trackTitle = item.getTitle();
			}
			// The status text has five lines: online or offline by a non-zero status, current and
			// unique listeners, peak listeners, maximum listeners and bitrate.
			trackShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners()))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.getPeakListeners()))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
							metadata.getMaxListeners()))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
					.toString();
		} else {
			trackTitle = item.getTitle();
			trackShoutcast = "";
		}
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		// The description always comes from the item itself.
		trackDescription = item.getDescription();
	}

	private void savePosition() {
		// Saves the first visible row and its top offset so setSelectionFromTop restores the same
		// scroll: row 12 scrolled up by 30 pixels saves 12 and -30.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX_PREFS_KEY, index);
				editor.putInt(LIST_TOP_PREFS_KEY, top);
				if (playlist != null) {
					editor.putString(STATE_PREFS_KEY, playlist.getPlayerState().name());
					editor.putInt(CURRENT_TRACK_PREFS_KEY, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The mode goes to the service and local playlists, the indicator and the preferences file; a
	 * null or empty toast text shows nothing.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toast) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREFS_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	final void savePlaylist() {
		// The intent carries only the filename; the manager receives the playlist through
		// setCurrentPlaylist, which must be called before the service starts.
		Intent intent = new Intent("dalneNia.bangladesh.Audio50856.PlaylistManager.action.SAVE",
				null, this, Audio50856_PlaylistManager.class);
		intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME",
				"Audio50856_playlist.json");
		Audio50856_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);

	}

	final PlayOrder getPlaylistMode() {
		PlayOrder playlistMode = null;
		// The stored name defaults to SEQUENTIAL and is turned back with valueOf, which throws on
		// a name that is not a PlayOrder; the playlist and service are consulted only without
		// preferences.
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			playlistMode = PlayOrder.valueOf(sharedPreferences.getString(
					PLAYLIST_MODE_PREFS_KEY,
					PlayOrder.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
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
	 * On SHUFFLE the local playlist is reshuffled. The service's playlist is reshuffled as well,
	 * unless audioPlaylist.hasSameOrder(playlist) holds for a non-null playlist.
	 */
	private void setPlaylistMode(PlayOrder playlistMode, String toast) {
		if (playlist != null) {
			playlist.setPlayOrder(playlistMode);
			if (playlistMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist()
				: null;
		if (audioPlaylist != null) {
			audioPlaylist.setPlayOrder(playlistMode);
			if (playlistMode == PlayOrder.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				// Stored by name so getPlaylistMode can read it back with valueOf.
				editor.putString(PLAYLIST_MODE_PREFS_KEY, playlistMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	private void updateShuffleIndicator(PlayOrder order) {
		// Unknown orders show the shuffle-off icon.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (order) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		// Unknown modes show the repeat-off icon.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
			}
		}
	}

	private void updateIndicators() {
		// Both indicators follow the stored preferences, not the playlist's own modes.
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	final RepeatMode getRepeatMode() {
		// Same lookup as getPlaylistMode, with OFF as the stored default.
		RepeatMode audioPlaylistRepeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			audioPlaylistRepeatMode = RepeatMode.valueOf(sharedPreferences
					.getString(REPEAT_MODE_PREFS_KEY,
							RepeatMode.OFF.name()));
		}
		if (audioPlaylistRepeatMode == null) {
			if (playlist != null) {
				audioPlaylistRepeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				audioPlaylistRepeatMode = audioService.getRepeatMode();
			} else {
				audioPlaylistRepeatMode = RepeatMode.OFF;
			}
		}
		return audioPlaylistRepeatMode;
	}

	private void refreshList(ListView listView) {
		if (listView != null) {
			// The adapter is created on the first call and later only given the new playlist,
			// keeping the list's adapter instance.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(
						Audio50856.this, playlist,
						R.layout.audio_list_row_audio50856));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			// Restores the scroll position written by savePosition, starting at the top when
			// nothing is stored.
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				int index = sharedPreferences.getInt(LIST_INDEX_PREFS_KEY, 0);
				int top = sharedPreferences.getInt(LIST_TOP_PREFS_KEY, 0);
				getListView().setSelectionFromTop(index, top);
			}
			if (needsRefresh && playlist != null && audioService != null) {
				boolean inCurrentPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() && !inCurrentPlaylist):
				// track 0 starts whenever isStopped() holds, and on isPaused() only when the service is on
				// another playlist.
				if (audioService.isStopped() || audioService.isPaused()
						&& !inCurrentPlaylist) {
					playTrack(0);
				}
				// needsRefresh stays set until both a playlist and a service are present.
				needsRefresh = false;
			}

		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected in it when both hold the same tracks.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// A different playlist instance is handed over only when its contents match the
				// service's; otherwise the method returns and the service keeps its own playlist.
				boolean differentPlaylistInstances = !audioServicePlaylist
						.equals(playlist);
				if (differentPlaylistInstances) {
					boolean sameContents = audioServicePlaylist
							.isSamePlaylist(newPlaylist);
					if (!sameContents) {
						return;
					}

					// If the service's current index is -1 or points at an item other than the one
					// playing, the playing item is searched in the new playlist first as an item
					// and then by URI: an item with URI X at position 4 makes 4 the new current
					// index.
					int newCurrentTrackIndex = audioServicePlaylist.getCurrentIndex();
					if (newCurrentTrackIndex == -1
							|| !AudioItem.isSame(audioServicePlaylist
									.getItem(newCurrentTrackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							newCurrentTrackIndex = newPlaylist.indexOf(audioItem);
							if (newCurrentTrackIndex == -1) {
								newCurrentTrackIndex = newPlaylist
										.indexOfUri(audioItem.getUri());
							}
						} else {
							newCurrentTrackIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(newCurrentTrackIndex)) {
						newPlaylist.setCurrentIndex(newCurrentTrackIndex);
					}
				}
				// The service's getState() value, the PlayerState compared elsewhere in this class, is
				// copied onto the playlist before the service receives it.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.setPlayerType(0);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here.
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist, so playback of other
	 * playlists never touches this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (isPlayingPlaylist()) {
				if ("dalneNia.bangladesh.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent
							.getStringExtra("dalneNia.bangladesh.extra.STATE");
					intent.getIntExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
					// The state extra is turned into a PlayerState by name; each state sets the
					// title, buttons, blinking and seek bar its own way.
					PlayerState audioPlayerState = PlayerState.valueOf(state);
					switch (audioPlayerState) {
					// Preparing takes the title from the service, shows the pause button and
					// resets the bar and time to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resumeTimeDisplay();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Stopped resets the bar, shows play and blanks the title unless it already
					// reads no_track.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resumeTimeDisplay();
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Playing calls updateSeekBar, which restarts the once-per-second updates.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						resumeTimeDisplay();
						break;

					// Paused starts the blinking of the current time.
					case Paused:
						updatePlayPauseButtons(false);
						pauseTimeDisplay();
						break;

					default:
						break;
					}

					// The list redraws after every state change so rows reflect the new state.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();

				} else if ("dalneNia.bangladesh.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						// A missing position extra moves the bar to 0.
						int seekPosition = intent.getIntExtra(
								"dalneNia.bangladesh.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter
								.formatTime(seekPosition));
					}
				} else if ("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlayingText = intent
							.getStringExtra("dalneNia.bangladesh.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string; text arriving while the service is
					// stopped becomes blank unless the title already reads no_track.
					if (nowPlayingText == null
							|| nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getState() == PlayerState.Stopped) {
							if (statusText != null
									&& !statusText.equals(
											getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("dalneNia.bangladesh.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("dalneNia.bangladesh.broadcast.ERROR".equals(action)) {
					String errorMessage = intent
							.getStringExtra("dalneNia.bangladesh.extra.ERROR_MESSAGE");
					// A missing error message leaves the title unchanged.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"dalneNia.bangladesh.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results: loaded and expanded playlists replace the current
	 * one, a missing saved playlist triggers an expansion, and an expansion error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("dalneNia.bangladesh.Audio50856.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// Computed before the playlist is replaced, so it tests the old playlist: true
				// when the service has no playlist or the same one.
				boolean isSelected = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getRepeatMode();
				PlayOrder playOrder = getPlaylistMode();

				Playlist aPlaylist = Audio50856_PlaylistManager
						.getCurrentPlaylist();
				if (aPlaylist != null) {

					// The new playlist takes the stored repeat mode and order before it is synced,
					// listed, saved and handed to the service.
					playlist = aPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setPlayOrder(playOrder);

					syncServicePlaylist(playlist);

					refreshList(getListView());

					updateIndicators();

					savePlaylist();

					if (isSelected) {
						audioService.setPlaylist(playlist);
						audioService.setPlayerType(0);
					}

					updateSeekBar();

					// A paused service on this playlist restarts the blinking time display.
					if (audioService != null
							&& isPlayingPlaylist()
							&& audioService.getState() == PlayerState.Paused) {
						pauseTimeDisplay();
					}
				}
			} else if ("dalneNia.bangladesh.Audio50856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("dalneNia.bangladesh.Audio50856.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Same steps as PLAYLIST_LOADED, but without savePlaylist, since expandPlaylist
				// asked the manager to save after expanding; the spinner is hidden even when no
				// playlist arrived.
				boolean isSelected = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getRepeatMode();
				PlayOrder playOrder = getPlaylistMode();

				Playlist aPlaylist = Audio50856_PlaylistManager
						.getCurrentPlaylist();
				if (aPlaylist != null) {

					playlist = aPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setPlayOrder(playOrder);

					syncServicePlaylist(playlist);

					refreshList(getListView());

					updateIndicators();

					if (isSelected) {
						audioService.setPlaylist(playlist);
						audioService.setPlayerType(0);
					}

				}
				hideRefreshProgress();
			} else if ("dalneNia.bangladesh.Audio50856.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("dalneNia.bangladesh.Audio50856.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent
						.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					// Only ERROR_EXPANDING hides the spinner; other statuses are ignored.
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Carries metadata to onPostExecute, which runs on the main thread; the background step only
	 * returns the first parameter, or null without one.
	 */
	private class infoTask extends AsyncTask<StreamMetadata, Integer, StreamMetadata> {

		private final AudioItem item;

		private infoTask(AudioItem item) {
			this.item = item;
		}

		@Override
		protected StreamMetadata doInBackground(StreamMetadata... params) {
			return params == null || params.length <= 0 ? null : params[0];
		}

		@Override
		protected void onPostExecute(StreamMetadata metadata) {
			// The info is set first, then the progress dialog is replaced by the info dialog at
			// scroll position 0.
			setTrackInfo(item, metadata);
			trackScrollY = 0;
			showingTrackInfo = true;
			removeDialog(DIALOG_GETTING_TRACK_INFO);
			showDialog(DIALOG_TRACK_INFO);
			infoTask = null;
		}
	}
}
