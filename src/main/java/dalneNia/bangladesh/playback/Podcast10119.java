/*
 * Shows a podcast episode list built from resource arrays and drives it through three helpers: the
 * audio service for playback, the audio cache service for downloads and the playlist manager for
 * persistence. onStart binds both services and registers four broadcast receivers, and onStop
 * saves the playlist, unbinds the services and unregisters the receivers. Between those calls, the
 * receivers and the list, context and options menus call back into the package-visible fields and
 * methods here. The playlist is loaded from a saved JSON file, expanded from resources by the
 * manager, or built directly in onCreate, and a playlist from any of these routes reaches the
 * screen through setupList. Track info is fetched in the background when its progress dialog is
 * prepared, and results are posted back through handler.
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
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast10119 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Gate for the download entries in the context menu: while it is false, onCreateContextMenu
	 * adds neither Download nor Download and play.
	 */
	private static boolean sIgnoreResults = false;

	/**
	 * Shared by all instances; onCreate queries it with the key button_grid when configuring the
	 * action bar.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * -1 means unresolved. onCreate replaces it with MenuHelper.resolveDefaultIndex, and the
	 * result is passed to MenuHelper for action bar setup and for the app name.
	 */
	int themeId = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set to true in onRetainNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * A single toast reused by setRepeatMode, so repeated taps replace its text instead of
	 * queueing new toasts.
	 */
	private Toast statusToast = null;
	/**
	 * Together with bindRequested this gates binding. bindAudioService binds only when neither
	 * flag is set, and playTrack binds only when audioBound is false. onStop unbinds when either
	 * flag is set and then clears both.
	 */
	boolean audioBound = false;
	private boolean bindRequested = false;
	/**
	 * The ringtone, notification and alarm context actions run only while their matching flag is
	 * set.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Controls the Share context entry and its handler. shareActionEnabled separately controls the
	 * action bar share provider.
	 */
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = false;
	boolean blinkVisible = false;

	// Services
	AudioService audioService;
	/**
	 * Follows the same pattern as audioBound and bindRequested for the cache service: onStart
	 * binds only when both flags are false, and onStop unbinds when either is true.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	/**
	 * Null until the cache connection supplies it. Download and delete fall back to explicit
	 * intents to AudioCacheService while it is null.
	 */
	AudioCacheService audioCacheService;

	// Receivers
	private Podcast10119$AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Each receiver is created and registered in onStart only when its field is null, and
	 * unregistered and nulled in onStop, so each start and stop pair registers it once.
	 */
	private Podcast10119$AudioServiceReceiver audioReceiver;
	private Podcast10119$SetRingtoneReceiver ringtoneReceiver;
	private Podcast10119$PlaylistManagerReceiver playlistReceiver;

	// Tasks
	AsyncTrackTask trackInfoLoader;
	ExpandTask trackListener;
	/**
	 * Created by the cache receiver when the cache file is loaded; onStop cancels it and clears
	 * the field.
	 */
	CacheLoadedTask metadataTask;

	/**
	 * Created with the activity, so runnables posted from background results run on the thread
	 * that built the activity.
	 */
	private final Handler handler = new Handler();

	// UI components
	private TextView titleView;
	/**
	 * Package-visible so the audio receiver can move it and fill timeCurrentView; onStop clears
	 * it.
	 */
	SeekBar seekBar;
	TextView timeCurrentView;
	private ImageView backgroundImage;

	// Track info
	int trackInfoScrollY;
	private View trackInfoView;

	// Playlist
	Playlist playlist;
	/**
	 * Whether the track arrays describe a playlist the manager must expand. It decides load versus
	 * direct build in onCreate, the refresh in onRestart and the save in onStop.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Added to list positions to get playlist indexes in the context menu, the context actions and
	 * onListItemClick.
	 */
	private int playlistOffset;

	// Menu items
	private MenuItem refreshMenuItem;

	// Misc.
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
	 * kept across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * List scroll state saved in onSaveInstanceState, read back in onRestoreInstanceState, and
	 * applied and cleared in onResume.
	 */
	private Parcelable listState;
	/**
	 * The last text given to setStatusText, saved so that onCreate can show it again after
	 * recreation.
	 */
	private String statusText;

	Runnable updateRunnable = new SeekBarUpdateRunnable(this);

	/**
	 * Ticker built around a listener that holds this activity; onDestroy stops it.
	 */
	private ProgressTicker progressTracker = new ProgressTicker(new ProgressTickListener(this));

	/**
	 * Service connection for communicating with the AudioService.
	 */
	private ServiceConnection audioServiceConnection = new PodcastServiceConnection(this);

	/**
	 * Service connection for communicating with the AudioCacheService.
	 */
	private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(this);

	/**
	 * Builds the "listening to" text for one item. With title "Ep 1", album "Live", artist "Band"
	 * and no date, the argument is "Ep 1 (Live, Band) " followed by the URI. Without a title only
	 * the URI is used, and a null item gives "".
	 */
	private String describeTrack(AudioItem item)
	{
		// Stays empty for a null item or for an item with neither a title nor a URI, so the method
		// then returns an empty string.
		String trackDesc = "";

		if (item != null)
		{
			String title = item.getTitle();

			if (title != null && title.length() > 0)
			{
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getDate();
				boolean haveAlbum;
				boolean haveArtist;
				boolean haveYear;

				haveAlbum = album != null && album.length() > 0;
				haveArtist = artist != null && artist.length() > 0;
				haveYear = year != null && year.length() > 0;

				// The parenthesized part joins whatever is present with ", " in the order album,
				// artist, date. With only a date, the date follows "(" directly. Example: no
				// album, artist "Band" and a date give "Ep 1 (Band, " then the formatted date and
				// ")".
				if (haveAlbum || haveArtist || haveYear)
				{
					title = title + " (";

					if (haveAlbum)
					{
						title = title + album;

						if (haveArtist)
						{
							title = title + ", " + artist;
						}

						if (haveYear)
						{
							// The parsed date is shown as a date with an abbreviated month,
							// formatted for the device locale through DateUtils.
							Date trackDate = DateParser.parse(year);

							title = title + ", "
									+ DateUtils.formatDateTime(this, trackDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else
					{
						if (haveArtist)
						{
							title = title + artist;

							if (haveYear)
							{
								Date trackDate = DateParser.parse(year);

								title = title
										+ ", "
										+ DateUtils.formatDateTime(this, trackDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							}
						}
						else
						{
							if (haveYear)
							{
								Date trackDate = DateParser.parse(year);

								title = title
										+ DateUtils.formatDateTime(this, trackDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							}
						}
					}

					title = title + ")";
				}

				// A space separates the title text from the URI appended next.
				if (title.length() > 0)
				{
					trackDesc = title + " ";
				}

				trackDesc = trackDesc + item.getUri();
			}
			else
			{
				String filename = item.getUri();

				if (filename != null && filename.length() > 0)
				{
					// We don't have a track title so just use the filename instead
					trackDesc = item.getUri();
				}
			}
		}

		// The description is wrapped in the listening_to string. createShareIntent and the Share
		// action check for the empty result and substitute their own text.
		return (trackDesc.length() > 0) ? getString(R.string.listening_to, trackDesc) : "";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Sets the ringtone of the specified type to the specified audio item.
	 * @param audioIndex The index in the playlist of the audio item to set as the ringtone.
	 * @param type The type of ringtone to set. Must be one of the following:
	 *
	 *		<ul>
	 *			<li>RingtoneManager.TYPE_ALARM</li>
	 *			<li>RingtoneManager.TYPE_NOTIFICATION</li>
	 *			<li>RingtoneManager.TYPE_RINGTONE</li>
	 *		</ul>
	 * @see android.media.RingtoneManager
	 */
	private void setRingtone(int audioIndex, int type)
	{
		// External storage must be mounted. Otherwise a toast names the requested ringtone type
		// and nothing starts.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				// An out-of-range index leaves item null, which reports
				// error_could_not_get_selected_item.
				if (playlist.isValidIndex(audioIndex))
				{
					item = playlist.getItem(audioIndex);
				}

				if (item != null)
				{
					// Live streams can't become ringtones; the toast names the requested type
					// through getRingtoneTypeName.
					if (item.getTrackType().isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// Only TYPE_RINGTONE needs a phone radio. havePhone starts true and turns
						// false only when the telephony service reports PHONE_TYPE_NONE; any other
						// phone type, or a missing service, keeps it true.
						boolean havePhone = true;

						if (type == RingtoneManager.TYPE_RINGTONE)
							{
							TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

							if (tm != null)
							{
								switch (tm.getPhoneType())
								{
									case TelephonyManager.PHONE_TYPE_NONE:
										havePhone = false;
										break;

									case TelephonyManager.PHONE_TYPE_GSM:
										havePhone = true;
										break;

									case TelephonyManager.PHONE_TYPE_CDMA:
										havePhone = true;
										break;
								}
							}
						}

						if (havePhone || type != RingtoneManager.TYPE_RINGTONE)
						{
							// SetRingtoneService does the work from the item, the playlist folder
							// and the type. Its outcome comes back as broadcasts to
							// SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("dalneNia.bangladesh.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("dalneNia.bangladesh.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("dalneNia.bangladesh.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 * @param cachePeriod The number of milliseconds to consider the saved playlist valid for.
	 */
	private void loadPlaylistFile(long cachePeriod)
	{
		// The reply arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		// savePlaylist and expandPlaylist use the same file name.
		Intent playlistIntent = new Intent("dalneNia.bangladesh.Podcast10119.PlaylistManager.action.LOAD", null, this,
				Podcast10119_PlaylistManager.class);

		playlistIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME",
				"Podcast10119_playlist.json");
		playlistIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS", cachePeriod);
		startService(playlistIntent);
	}

	/**
	 * Binds the current playlist and cache service to the list adapter, creating the adapter on
	 * the first call and updating it afterwards. It then restores the scroll position written by
	 * savePlayerState. A null listView makes the whole method a no-op.
	 */
	void setupList(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				PodcastListAdapter la = new PodcastListAdapter(this, playlist, audioCacheService);

				setListAdapter(la);
			}
			else
			{
				PodcastListAdapter la = (PodcastListAdapter)getListAdapter();

				if (la != null)
				{
					la.setPlaylist(playlist);

					// A null cache service doesn't overwrite one the adapter already holds.
					if (audioCacheService != null)
					{
						la.setAudioCacheService(audioCacheService);
					}
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				// listIndex is the first visible row and listTop is its pixel offset, so
				// setSelectionFromTop puts that row back at the same offset. Example: saved values
				// 12 and -40 show row 12 starting 40 pixels above the top of the list.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(index, top);
			}

			// A pending resume starts track 0 when the service is stopped, or when it is paused on
			// a different playlist; a service paused on this playlist stays paused. The flag is
			// cleared once the playlist and service are both present, so this fires at most once.
			if (pendingResume && playlist != null && audioService != null)
			{
				boolean isOurPlaylist = (playlist.isSameAs(audioService.getPlaylist()));

				if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist))
				{
					playTrack(0);
				}

				pendingResume = false;
			}
		}
	}

	/**
	 * Completes a track info fetch. It clears the loader and item first, so that onDestroy cancels
	 * nothing and onSaveInstanceState saves no item for this fetch. It then posts a
	 * TrackInfoResultRunnable carrying the item and metadata to handler.
	 */
	void applyTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		trackInfoLoader = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new TrackInfoResultRunnable(this, item, metadata));
		}
	}

	/**
	 * Fills in the track info fields from the item and any stream metadata.
	 */
	void updateTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// empty() is compared by reference, so only that shared instance counts as having no
		// metadata.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			// With a song title, the title becomes the item title, a blank line and then the song.
			// Example: "Ep 1" and "Song A" give "Ep 1", two line separators, then "Song A".
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.getTitle();
			}

			// Builds five lines joined with the platform line separator: online or offline (a
			// status other than 0 means online), current and unique listeners, peak listeners,
			// maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		}
		else
		{
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}

		// Artist, album and year are cleared on every call, so onPrepareDialog hides those
		// sections for results that come through here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Sets the repeat mode on the service and playlist, saves it and optionally shows a message.
	 */
	private void setRepeatMode(RepeatMode mode, String msg)
	{
		// The service and the playlist are updated independently, so either one may be absent.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}

		// The mode is persisted by its enum name under REPEAT_MODE; commit writes synchronously.
		SharedPreferences prefs = getSharedPreferences("dalneNia.bangladesh.SoundBoardActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();

			if (e != null)
			{
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}

		// A null or empty msg skips the toast; the options menu passes null.
		if (msg != null && msg.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null)
			{
				statusToast.setText(msg);
				statusToast.show();
			}
		}
	}

	/**
	 * Returns true if the audio cache holds a file for the specified URI.
	 */
	boolean isCachedFilePresent(String uri)
	{
		// Checks for the file on disk at the cache service's path rather than asking for the
		// service's cache state. Returns false without a cache service, or for a null or empty
		// URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCacheFilePath(uri)).exists();
	}

	/**
	 * Returns true if the specified value is not null and differs from lastHtml.
	 */
	boolean isHtmlChanged(String html)
	{
		// Example: with lastHtml null, "a" gives true; a value equal to lastHtml, or a null value,
		// gives false.
		boolean htmlChanged = false;

		if (html != null)
		{
			if (!html.equals(lastHtml))
			{
				htmlChanged = true;
			}
		}

		return htmlChanged;
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's current track selected.
	 */
	void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing when either the service or the new playlist is missing. A service without a
		// playlist simply receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.isLoggingEnabled();

				// Callers assign playlist before calling, so this compares the service's playlist
				// with the new one. When they are equal, only the repeat mode is copied.
				if (!servicePlaylist.equals(playlist))
				{
					// A service holding an unrelated playlist is left alone: the method returns
					// without handing over the new list.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service playlist's index is trusted only if the item at it is the
					// service's current item. Otherwise the current item is searched for in the
					// new list, first with indexOf and then by URI. Example: the service playlist
					// reports 3 but its current item sits at 5 of the new list, so 5 is selected.
					int trackIndex = servicePlaylist.getCurrentIndex();

					if (trackIndex == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);

							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An index of -1, or one outside the new list, leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The service's repeat mode overrides whatever the new playlist carried.
				newPlaylist.setRepeatMode(audioService.getRepeatMode());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.setPlayerType(2);
		}
	}

	/**
	 * Selects trackIndex and hands the playlist to the service with autoplay on. It then sends the
	 * service's play action with the index and any saved resume position. Without a bound service
	 * only the selection changes. The list adapter must already be set, because the item is read
	 * from it at the same index.
	 */
	void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem audioItem = (AudioItem)getListAdapter().getItem(trackIndex);

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(2);
			audioService.setAutoPlay(true);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			intent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", trackIndex);

			if (audioCacheService != null)
			{
				int seekPos = audioCacheService.getResumePosition(audioItem.getUri());

				// Only positions of 0 or more are sent as SEEK_TO.
				if (seekPos >= 0)
				{
					intent.putExtra("dalneNia.bangladesh.extra.SEEK_TO", seekPos);
				}
			}

			startService(intent);

			// Clearing titleView makes setStatusText look the view up again on its next call.
			titleView = null;

			// When not yet bound, the same intent is used to bind, and setting bindRequested keeps
			// bindAudioService from binding a second time.
			if (!audioBound)
			{
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sets the track title text view used to display status to the user.
	 */
	void setStatusText(String text)
	{
		// statusText is kept even when the view can't be found, so it still reaches
		// onSaveInstanceState.
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Gets the user string describing a ringtone type.
	 * @param type One of the RingtoneManager.TYPE_* values.
	 * @see android.media.RingtoneManager
	 */
	private String getRingtoneTypeName(int type)
	{
		String name = null;

		// Any other type throws IllegalArgumentException, including on the toast paths in
		// setRingtone that name the type.
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * to the playlist file. A skeleton playlist carrying path, build mode, order, repeat mode and
	 * owner is published first through setCurrentPlaylist. The result returns to
	 * PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, and both stop the spinner started
	 * here.
	 */
	final void expandPlaylist()
	{
		Intent playlistIntent = new Intent("dalneNia.bangladesh.Podcast10119.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast10119_PlaylistManager.class);

		Playlist pl = new PlaylistExpander(this)
				.setPath("Podcast10119/podcast_playlist_201219_215647_10119")
				.setBuildMode(PlaylistBuildMode.MANUAL)
				.setPlayOrder(getPlayMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner("dalneNia.bangladesh.Podcast10119_Episode")
				.build();

		if (pl != null)
		{
			Podcast10119_PlaylistManager.setCurrentPlaylist(pl);

			playlistIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast10119_track_files);
			playlistIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast10119_track_titles);
			playlistIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast10119_track_descriptions);
			playlistIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast10119_track_types);
			playlistIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Podcast10119_playlist.json");
			playlistIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(playlistIntent);
			showRefreshProgress();
		}
		else
		{
			// If the skeleton can't be built, the existing playlist, possibly null, is still bound
			// to the list.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			setupList(getListView());
		}
	}

	/**
	 * Supplies the play order given to playlists built in onCreate and expandPlaylist and to those
	 * that PlaylistManagerReceiver installs. onClick compares its result with SEQUENTIAL for the
	 * shuffle toggle.
	 */
	final PlayOrder getPlayMode()
	{
		PlayOrder playOrder = PlayOrder.SEQUENTIAL;

		if (playOrder == null)
		{
			if (playlist != null)
			{
				playOrder = playlist.getPlayOrder();
			}
			else if (audioService != null)
			{
				playOrder = audioService.getPlayOrder();
			}
			else
			{
				playOrder = PlayOrder.SEQUENTIAL;
			}
		}

		return playOrder;
	}

	/**
	 * Records the first visible row and its top offset for setupList, plus the playlist's player
	 * state name and current index. Called from onPause and before a refresh.
	 */
	private void savePlayerState()
	{
		// Save the current player state.
		int ndx = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		// An empty list has no child view, so the offset falls back to 0.
		int top = (view == null) ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();

			if (e != null)
			{
				e.putInt("listIndex", ndx);
				e.putInt("listTop", top);

				if (playlist != null)
				{
					e.putString("playerState", playlist.getPlayerState().name());
					e.putInt("currentTrack", playlist.getCurrentIndex());
				}

				e.commit();
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist isSameAs this one. While false, the
	 * audio receiver drops all broadcasts and prev or next act locally.
	 */
	final boolean isPlayingPlaylist()
	{
		boolean ret = false;

		if (audioService != null && playlist != null)
		{
			ret = playlist.isSameAs(audioService.getPlaylist());
		}

		return ret;
	}

	/**
	 * Builds a text/plain send intent describing what is playing. A running service supplies its
	 * now-playing text, unless that text equals the no_track string, followed by the current
	 * item's URI. Without a running service, the playlist's current item goes through
	 * describeTrack. If both give nothing, the app name fills the listening_to string.
	 */
	private Intent createShareIntent()
	{
		String shareDescription = "";

		// Use description of whatever is playing, if anything
		if (audioService != null && !audioService.isStopped())
		{
			String streamName = audioService.getNowPlayingText();

			if (streamName != null && streamName.length() > 0 &&
					!streamName.equals(getString(R.string.no_track)))
			{
				shareDescription = getString(R.string.listening_to, streamName);
			}

			AudioItem trackItem = audioService.getCurrentItem();

			if (trackItem != null)
			{
				if (shareDescription.length() > 0)
				{
					shareDescription = shareDescription + " ";
				}

				// Example: now-playing text "Show" and URI "u" give the listening_to text for
				// "Show", a space, then "u"; with no usable now-playing text only "u" remains.
				shareDescription += trackItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			shareDescription = describeTrack(playlist.getCurrentItem());
		}

		if (shareDescription.length() == 0)
		{
			String appName = MenuHelper.getAppName(this, themeId);

			// Use default text message
			shareDescription = getString(R.string.listening_to, appName);
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareDescription);
		return shareIntent;
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu. Until then the request is parked in
	 * progressPending, which onCreateOptionsMenu replays and onSaveInstanceState keeps.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * Also clears any parked request, so a spinner requested before the menu existed isn't shown
	 * after the work has finished.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}

		progressPending = false;
	}

	/**
	 * The SAVE intent names only the file. The list to write is published through
	 * setCurrentPlaylist before the service starts.
	 */
	final void savePlaylist()
	{
		Intent playlistIntent = new Intent("dalneNia.bangladesh.Podcast10119.PlaylistManager.action.SAVE", null, this,
				Podcast10119_PlaylistManager.class);

		playlistIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Podcast10119_playlist.json");

		Podcast10119_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistIntent);
	}

	/**
	 * Binds to the audio service unless it is already bound or a bind has been requested.
	 */
	final void bindAudioService()
	{
		// bindRequested is set before binding, so a second call, for example from the cache
		// receiver, won't bind again while the connection is pending. onStop clears both flags.
		if (!audioBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("dalneNia.bangladesh.audio.action.START", null, this, AudioService.class);

			intent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onBackPressed()
	{
		ActivityHooks.notifyBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play hands this playlist to the service and starts its play action at the current
			// index, or at 0 without a playlist. It does nothing while the service is unbound.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(2);

					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					intent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 2);
					startService(intent);

					Analytics.trackEvent("Podcast", "Play", "Podcast10119");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this playlist, prev and next are sent to the
				// service. Otherwise only the playlist's selection moves and the rows are redrawn.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());

					startService(intent);
				}
				else
				{
					// Move playlist back one position.
					if (playlist != null)
					{
						playlist.moveToPrevious();

						BaseAdapter la = (BaseAdapter)getListAdapter();

						if (la != null)
						{
							la.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());

					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.moveToNext(TrackAdvance.MANUAL);

						BaseAdapter la = (BaseAdapter)getListAdapter();

						if (la != null)
						{
							la.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				PlayOrder mode;
				String msg;

				if (getPlayMode() == PlayOrder.SEQUENTIAL)
				{
					mode = PlayOrder.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					mode = PlayOrder.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
				// service's mode, or from OFF when unbound.
				RepeatMode mode = (audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF;

				switch (mode)
				{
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

	/**
	 * Runs the chosen context action on a playlist item. Entries are added with the list position
	 * as item id and the action as group id, so the group picks the action and id plus
	 * playlistOffset picks the item. An id of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean ret = true;
		int itemId = item.getItemId();

		if (itemId != -1)
		{
			AudioItem audioItem;

			int index = itemId + playlistOffset;

			switch (item.getGroupId())
			{
				case CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneEnabled)
					{
						setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}

					break;

				case CONTEXT_MENU_GROUP_NOTIFICATION:
					if (notificationEnabled)
					{
						setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}

					break;

				case CONTEXT_MENU_GROUP_ALARM:
					if (alarmEnabled)
					{
						setRingtone(index, RingtoneManager.TYPE_ALARM);
					}

					break;

				case CONTEXT_MENU_GROUP_STREAM:
					playTrack(index);
					Analytics.trackEvent("Podcast", "Play", "Podcast10119");
					break;

				case CONTEXT_MENU_GROUP_PLAY:
					playTrack(index);
					Analytics.trackEvent("Podcast", "Play", "Podcast10119");
					break;

				case CONTEXT_MENU_GROUP_PAUSE:
				{
					// Pause and stop are sent only when the row is this playlist's current track
					// and the service holds this playlist; other rows are ignored.
					boolean isOurPlaylist = (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

					if (isOurPlaylist)
					{
						audioService.setPlayerType(2);
						audioService.setAutoPlay(true);

						Intent i = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());

						startService(i);
					}
					break;
				}

				case CONTEXT_MENU_GROUP_STOP:
				{
					boolean isOurPlaylist = (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

					if (isOurPlaylist)
					{
						audioService.setPlayerType(2);
						audioService.setAutoPlay(true);

						Intent i = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());

						startService(i);
					}
					break;
				}

				case CONTEXT_MENU_GROUP_REWIND:
				{
					// When the row is the service's current track, rewind seeks the player to 0.
					// Either way, the stored resume position is reset to 0 whenever a cache
					// service exists. Rows are redrawn only if something changed.
					boolean changed = false;

					if (audioService != null && playlist != null)
					{
						boolean isOurPlaylist = (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index));

						if (isOurPlaylist)
						{
							changed = true;
							audioService.setPlayerType(2);
							audioService.setAutoPlay(true);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setResumePosition(playlist.getUriAt(index), 0);
							}
						}
						else if (audioCacheService != null)
						{
							// It may be cached if not currently streaming
							changed = true;
							audioCacheService.setResumePosition(playlist.getUriAt(index), 0);
						}

						if (changed)
						{
							BaseAdapter la = (BaseAdapter)getListAdapter();

							if (la != null)
							{
								la.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_GROUP_SHARE:
				{
					// Share builds its text from describeTrack, falls back to the app name, and
					// starts the send intent directly.
					if (shareEnabled)
					{
						Intent intent = null;

						if (playlist != null)
						{
							audioItem = playlist.getItem(index);

							if (audioItem != null)
							{
								String shareDescription = describeTrack(audioItem);

								if (shareDescription.length() == 0)
								{
									String appName = MenuHelper.getAppName(this, themeId);

									// Use default text message
									shareDescription = getString(R.string.listening_to, appName);
								}

								intent = new Intent(Intent.ACTION_SEND);

								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareDescription);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}

						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}

				case CONTEXT_MENU_GROUP_DOWNLOAD:
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);

						// Downloads are requested only for downloadable, non-live items. Without a
						// bound cache service, an explicit intent carries the URI and the autoplay
						// flag instead.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.getUri(), false, false);
							}
							else
							{
								Intent intent = new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}

				case CONTEXT_MENU_GROUP_DELETE:
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.delete(audioItem.getUri());
							}
							else
							{
								Intent intent = new Intent("dalneNia.bangladesh.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);

								intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				}

				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.getUri(), false, true);
							}
							else
							{
								// With AUTOPLAY true, the later DOWNLOADED or ALREADY_IN_CACHE
								// broadcast makes the cache receiver start this track.
								Intent intent = new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", true);
								startService(intent);
							}

							Analytics.trackEvent("Podcast", "Play", "Podcast10119");
						}
					}
					break;
				}

				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				{
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && audioCacheService != null)
					{
						audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				}

				case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO:
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							audioItem.getTrackType().isLiveStream();
							// The item must be stored before showDialog, because onPrepareDialog
							// reads trackInfoItem to choose and start the loader.
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			ret = super.onContextItemSelected(item);
		}

		return ret;
	}

	/**
	 * When set, the next setupList call with a bound service may start track 0; onCreate clears
	 * it.
	 */
	boolean pendingResume;

	/**
	 * Sets up the view and action bar, restores saved track info and flags, then obtains the
	 * playlist unless the playlist manager is already loading or expanding one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		Analytics.initialize(this);

		// themeId starts at -1, so the default is resolved on each creation.
		if (themeId == -1)
		{
			themeId = MenuHelper.resolveDefaultIndex(this);
		}

		ActionBar bar = getSupportActionBar();

		if (bar != null)
		{
			MenuHelper.configureActionBar(bar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			MenuHelper.applyDefaultActivity(this, bar, themeId);
		}

		ListView listView = getListView();

		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);

		if (backgroundImage != null)
		{
			ImageLoader2.loadImage(this.backgroundImage, getResources(), R.drawable.podcast10119_background_image);
		}

		boolean havePlayerState = false;

		if (savedInstanceState != null)
		{
			// These keys mirror those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");

			String foo = "got mLastBad7Html: " + lastHtml;

			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved trackInfoItem means a track info fetch was pending. It forces a max age of 0
			// when the playlist is loaded below.
			if (trackInfoItem != null)
			{
				havePlayerState = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState
					.getString("StatusText");

			if (statusText != null)
			{
				setStatusText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingResume = false;

		// When the manager isn't busy, the playlist is requested or built here. Otherwise the
		// manager's pending PLAYLIST_LOADED or PLAYLIST_EXPANDED reply supplies it through the
		// playlist receiver.
		if (!Podcast10119_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Either load the saved playlist or build one from the resources.
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast10119_track_types,
					R.array.Podcast10119_track_files);

			if (playlistIsExpandable)
			{
				needRefreshAction = true;

				// The max age is 0 while track info is showing or was being fetched, and one day
				// otherwise.
				loadPlaylistFile((showingTrackInfo || havePlayerState) ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// A non-expandable playlist is built directly from the resource arrays and shown
				// without the manager.
				playlist = new PlaylistExpander(this)
						.setPath("Podcast10119/podcast_playlist_201219_215647_10119")
						.setTracks(this, R.array.Podcast10119_track_files,
								R.array.Podcast10119_track_titles,
								R.array.Podcast10119_track_descriptions,
								R.array.Podcast10119_track_types)
						.setBuildMode(PlaylistBuildMode.MANUAL)
						.setPlayOrder(getPlayMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner("dalneNia.bangladesh.Podcast10119_Episode")
						.build();

				setupList(listView);
			}
		}
		else
		{
			// After recreation, playlistIsExpandable and needRefreshAction come from the bundle;
			// only a fresh start recomputes them.
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast10119_track_types,
						R.array.Podcast10119_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			// Show refresh icon spinning if in the middle of fetching a new playlist.
			if (Podcast10119_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);

		ActivityHooks.attachRootView(this, contentLayout);
		ActivityThemer.applyTheme(this);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds a row's context menu from the playlist item's download and playback state. Each entry
	 * uses the action as group id and the list position as item id, which onContextItemSelected
	 * maps back to a playlist index. Playback and download entries need a bound cache service;
	 * Share needs only shareEnabled.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position;
		int index = position + playlistOffset;

		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				// This branch covers downloadable, non-asset items not yet cached. Assets, cached
				// items and non-downloadable items take the else branch.
				if (item != null && item.isDownloadable() && !item.isAsset() && !audioCacheService.isCached(item.getUri()))
				{
					if (sIgnoreResults)
					{
						// Has a filename and isn't already downloaded.
						String url = item.getUri();

						boolean canDownload = false;

						if (audioCacheService != null)
						{
							CacheState state = audioCacheService.getState(url);

							// Download is offered only when the state is none of queued,
							// downloading, downloaded or playing. Download and play is also held
							// back while streaming.
							canDownload = (state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
									state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
						}

						if (canDownload)
						{
							if (audioCacheService.getState(item.getUri()) != CacheState.STREAMING)
							{
								menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, info.position, 0,
										R.string.audio_context_menu_download_and_play);
							}

							menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, info.position, 0,
									R.string.audio_context_menu_download);
						}
					}

					String url = item.getUri();
					boolean downloading = (audioCacheService != null
							&& audioCacheService.getState(url) == CacheState.DOWNLOADING);

					if (downloading)
					{
						menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, info.position, 0,
								R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;

					if (audioCacheService != null)
					{
						CacheState state = audioCacheService.getState(url);

						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						canStream = (state != CacheState.STREAMING && state != CacheState.DOWNLOADING &&
								state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
					}

					if (canStream)
					{
						menu.add(CONTEXT_MENU_GROUP_STREAM, info.position, 0,
								R.string.audio_context_menu_stream);
					}

					boolean isOurPlaylist = (audioService != null &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

					// Pause needs the row to be the current track of this playlist while the
					// service is playing. Stop also allows the paused case, and rewind
					// additionally needs a position above 0.
					if (isOurPlaylist && audioService.isPlaying())
					{
						// Playing
						menu.add(CONTEXT_MENU_GROUP_PAUSE, info.position, 0,
								R.string.audio_context_menu_pause);
					}

					if (isOurPlaylist && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(CONTEXT_MENU_GROUP_STOP, info.position, 0,
								R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(CONTEXT_MENU_GROUP_REWIND, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						// It may be cached if not currently streaming
						if (audioCacheService.getResumePosition(item.getUri()) > 0)
						{
							// For rows that aren't being played, rewind is offered when the cache
							// holds a resume position above 0.
							menu.add(CONTEXT_MENU_GROUP_REWIND, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				}
				else
				{
					boolean isOurPlaylist = (audioService != null &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					PlayerState playlistState = playlist.getPlayerState();

					// Here the playlist's own player state decides: Play unless this row is
					// current and Playing, Pause while Playing or Preparing, and Stop unless
					// Stopped.
					if (!isOurPlaylist || playlistState != PlayerState.Playing)
					{
						menu.add(CONTEXT_MENU_GROUP_PLAY, info.position, 0,
								R.string.audio_context_menu_play);
					}

					if (isOurPlaylist)
					{
						if (playlistState == PlayerState.Playing ||
								playlistState == PlayerState.Preparing)
						{
							menu.add(CONTEXT_MENU_GROUP_PAUSE, info.position, 0,
									R.string.audio_context_menu_pause);
						}

						if (playlistState != PlayerState.Stopped)
						{
							menu.add(CONTEXT_MENU_GROUP_STOP, info.position, 0,
									R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(CONTEXT_MENU_GROUP_REWIND, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						// It may be cached if not currently streaming
						if (audioCacheService.getResumePosition(item.getUri()) > 0)
						{
							menu.add(CONTEXT_MENU_GROUP_REWIND, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					}

					// Delete appears only for items that the cache reports as cached.
					if (item != null && audioCacheService.isCached(item.getUri()))
					{
						menu.add(CONTEXT_MENU_GROUP_DELETE, info.position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_SHARE, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates each dialog once per id: the track info view kept in trackInfoView, an indeterminate
	 * progress dialog for fetching, and the about dialog. Their content is filled in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);

				// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
						.setOnCancelListener(new TrackInfoCancelListener(this))
						.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog d = new ProgressDialog(this);

				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new TrackInfoProgressCancelListener(this));
				dialog = d;
				break;

			case DIALOG_ABOUT:
				dialog = DialogFactory.createDialog(this);
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The item whose track info is being fetched or shown.
	 */
	AudioItem trackInfoItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share provider is configured only when shareActionEnabled is set; otherwise the
		// share item is removed from the menu.
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				ShareActionProvider shareProvider = (ShareActionProvider)item.getActionProvider();

				if (shareProvider != null)
				{
					// Set history filename
					shareProvider.a("share_history.xml");

					// Set the share Intent
					shareProvider.a(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		MenuHelper.inflateMenuItems(inflater, menu);

		// The refresh item is kept only when needRefreshAction is set, and a spinner request
		// parked before the menu existed is applied now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the ticker, cancels any running track info fetch, and drops the references to the
	 * service, the item and the background image's drawables.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityHooks.notifyDestroy(this);

		super.onDestroy();
		progressTracker.stop();

		AudioService savedAudioService = audioService;

		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen for the tapped row. The playlist is published through
	 * setCurrentPlaylist first, since the intent carries only TRACK_INDEX. EpisodeLauncher starts
	 * the activity inside ActivityHooks.runWithTransition.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int index = position + playlistOffset;

		if (index >= 0)
		{
			Intent intent = new Intent(this, Podcast10119_Episode.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);

			Podcast10119_PlaylistManager.setCurrentPlaylist(playlist);

			// The episode activity is started by the runnable.
			ActivityHooks.runWithTransition(this, new EpisodeLauncher(this, intent));
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Items the switch leaves unhandled go first to MenuHelper.handleMenuItem and then to the
	 * superclass; this includes both shuffle items, and the repeat items when there is no
	 * playlist. The method returns true whenever the switch or MenuHelper handled the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());

					startService(intent);
				}

				break;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;

			case R.id.refresh:
				// Saving the scroll position first lets setupList restore it once the expanded
				// playlist arrives.
				savePlayerState();
				expandPlaylist();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast10119");
				Analytics.trackEvent("Podcast", "Refresh", null);
				break;

			case R.id.share:
				startActivity(createShareIntent());
				break;

			case R.id.shuffle_mode_on:
			{
				PlayOrder playOrder = PlayOrder.SHUFFLE;
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				PlayOrder playOrder = PlayOrder.SEQUENTIAL;
				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}

				break;

			case R.id.goto_current_track:
				// Uses the same test as onPrepareOptionsMenu: the service must hold this playlist
				// and the playlist must have a current index.
				if (playlist != null && audioService != null)
				{
					boolean isOurPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
					int trackIndex = playlist.getCurrentIndex();

					if (!isOurPlaylist || trackIndex == -1)
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, Podcast10119_Episode.class);

						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);

						Podcast10119_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				break;

			default:
				handled = false;
				break;
		}

		if (!handled && !MenuHelper.handleMenuItem(this, item))
		{
			handled = super.onOptionsItemSelected(item);
		}
		else
		{
			handled = true;
		}

		return handled;
	}

	/**
	 * Saves the scroll position and player state on each pause.
	 */
	@Override
	protected void onPause()
	{
		ActivityHooks.notifyPause(this);

		super.onPause();
		savePlayerState();
		retainingConfig = false;
	}

	/**
	 * For the track info dialog, fills the dialog from the trackInfo fields; for the progress
	 * dialog, starts the fetch for trackInfoItem. Each track info section shows its heading, rule
	 * and text only when its string is non-empty, and is hidden as a whole otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Nothing is filled unless showingTrackInfo is set.
			int enabled = (showingTrackInfo) ? View.VISIBLE : View.GONE;

			if (enabled == View.VISIBLE && trackInfoView != null)
			{
				// Set the title
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (title != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						title.setText(trackInfoTitle);
					}
					else
					{
						title.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistRule = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistRule != null)
					{
						artistRule.setVisibility(View.VISIBLE);
					}

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistRule != null)
					{
						artistRule.setVisibility(View.GONE);
					}

					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumRule = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumRule != null)
					{
						albumRule.setVisibility(View.VISIBLE);
					}

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumRule != null)
					{
						albumRule.setVisibility(View.GONE);
					}

					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearRule = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearRule != null)
					{
						yearRule.setVisibility(View.VISIBLE);
					}

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearRule != null)
					{
						yearRule.setVisibility(View.GONE);
					}

					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastRule != null)
					{
						shoutcastRule.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastRule != null)
					{
						shoutcastRule.setVisibility(View.GONE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionRule = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionRule != null)
					{
						descriptionRule.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Scroll to previous position
						ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scroll != null)
						{
							// The scroll is restored in a posted runnable, so it runs after the
							// new text has been laid out.
							scroll.post(new ScrollRestoreRunnable(this, scroll));
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionRule != null)
					{
						descriptionRule.setVisibility(View.GONE);
					}

					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			AudioItem audioItem = trackInfoItem;

			if (audioItem != null)
			{
				// A live stream is fetched as text from its URL only when that URL differs from
				// lastHtml; otherwise empty metadata is applied at once.
				if (audioItem.getTrackType().isLiveStream())
				{
					String url = audioItem.getUri();
					boolean htmlChanged = isHtmlChanged(url);

					if (htmlChanged)
					{
						// Make sure we have the new AudioItem
						trackInfoItem = audioItem;

						StreamInfoCallback streamInfoCallback = new StreamInfoCallback(this, audioItem);
						AsyncTextTask textTask = new AsyncTextTask(streamInfoCallback);

						trackInfoLoader = textTask;
						textTask.execute(new String[] { url });
					}
					else
					{
						applyTrackInfo(audioItem, StreamMetadata.empty());
					}
				}
				else
				{
					// Make sure we have the new AudioItem
					trackInfoItem = audioItem;

					TrackInfoMetadataCallbackTwo trackInfoCallback = new TrackInfoMetadataCallbackTwo(this, audioItem);

					// Assets are opened from the playlist folder joined to the file name, or from
					// the file name alone when the folder is empty. Example: folder "a" and file
					// "b.mp3" open "a/b.mp3".
					if (audioItem.isAsset())
					{
						MetadataTask metadataTask = new MetadataTask(trackInfoCallback);

						trackInfoLoader = metadataTask;

						try
						{
							AssetManager assetManager = getAssets();
							String filename = audioItem.getUri();
							String trackFolder = playlist.getFolder();
							String file;

							if (trackFolder != null && !"".equals(trackFolder))
							{
								file = trackFolder + "/" + filename;
							}
							else
							{
								file = filename;
							}

							AssetFileDescriptor afd = assetManager.openFd(file);

							metadataTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							// When the asset can't be opened, the fetch state is cleared and an
							// error runnable is posted to handler.
							e.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new TrackInfoErrorRunnable(this, audioItem));
							}
						}
					}
					else
					{
						// Other items are fetched from their URI.
						AsyncUrlTask urlTask = new AsyncUrlTask(trackInfoCallback);

						trackInfoLoader = urlTask;
						urlTask.execute(new String[] { audioItem.getUri() });
					}
				}
			}
			else
			{
				// With no item, NoTrackInfoRunnable is posted and the failure is reported to
				// Analytics.
				if (handler != null)
				{
					handler.post(new NoTrackInfoRunnable(this));
				}

				Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == DIALOG_ABOUT)
		{
			DialogFactory.prepareDialog(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Go to current track is visible only when the service holds this playlist and the
		// playlist has a current index.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);

		if (menuItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isOurPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
				int trackIndex = playlist.getCurrentIndex();

				menuItem.setVisible(isOurPlaylist && trackIndex != -1);
			}
			else
			{
				menuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An expandable playlist is refreshed according to the manager's last status: EXPANDED expands
	 * again, and SAVED reloads the file with a one-day max age. Other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Re-expand or reload the playlist depending on the playlist manager's status.
		if (playlistIsExpandable)
		{
			ActivityHooks.notifyRestart();

			PlaylistStatus status = Podcast10119_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// listState is applied once after a restore and then cleared, so later resumes keep the
		// live scroll position.
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityHooks.notifyResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state, track info fields and flags under the keys onCreate reads.
	 * trackInfoItem is written only while a fetch is pending.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is captured only while it is showing; otherwise the key isn't
		// written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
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
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type preference, binds the audio and cache services and registers the four
	 * receivers; onStop undoes each of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		ActivityHooks.notifyStart(this);

		ActionBar bar = getSupportActionBar();

		MenuHelper.restoreDefaultActivity(bar, themeId);

		PlayerType newPlayerType = PodcastPreferences.getPlayerType(this);

		if (newPlayerType != playerType)
		{
			playerType = newPlayerType;
		}

		bindAudioService();

		// Bind for audio cache service events
		if (!audioCacheBound && !audioCacheBinding)
		{
			// audioCacheBinding blocks a second bind until onStop clears it.
			audioCacheBinding = true;
			bindService(new Intent("dalneNia.bangladesh.AudioCache.action.START", null,
					this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receiver for any service events we're interested in.
		if (audioCacheReceiver == null)
		{
			// CANCELLED is in the filter, but AudioCacheServiceReceiver has no branch for it, so
			// it is received and ignored.
			IntentFilter cacheFilter = new IntentFilter("dalneNia.bangladesh.AudioCache.broadcast.DOWNLOADED");

			cacheFilter.addAction("dalneNia.bangladesh.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("dalneNia.bangladesh.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("dalneNia.bangladesh.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("dalneNia.bangladesh.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("dalneNia.bangladesh.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("dalneNia.bangladesh.AudioCache.broadcast.ERROR");

			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast10119$AudioCacheServiceReceiver(this);

			if (audioCacheReceiver != null)
			{
				registerReceiver(audioCacheReceiver, cacheFilter);
			}
		}

		if (audioReceiver == null)
		{
			// NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are delivered, but the audio receiver has
			// no branch for them.
			IntentFilter audioFilter = new IntentFilter("dalneNia.bangladesh.broadcast.STATE_CHANGED");

			audioFilter.addAction("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("dalneNia.bangladesh.broadcast.POSITION_CHANGED");
			audioFilter.addAction("dalneNia.bangladesh.broadcast.TRACK_CHANGED");
			audioFilter.addAction("dalneNia.bangladesh.broadcast.ERROR");

			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new Podcast10119$AudioServiceReceiver(this);

			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter(
					"dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET");

			ringtoneFilter.addAction("dalneNia.bangladesh.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast10119$SetRingtoneReceiver(this);

			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter(
					"dalneNia.bangladesh.Podcast10119.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistFilter.addAction("dalneNia.bangladesh.Podcast10119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("dalneNia.bangladesh.Podcast10119.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("dalneNia.bangladesh.Podcast10119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("dalneNia.bangladesh.Podcast10119.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast10119$PlaylistManagerReceiver(this);

			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		Analytics.trackScreen(this, "Podcast");
	}

	/**
	 * If the playlist is expandable and the manager isn't already saving or expanding, saves it.
	 * Then it cancels the metadata task, unbinds both services, and unregisters and nulls the
	 * receivers so that onStart registers them again. Finally it stops the refresh spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistIsExpandable && !Podcast10119_PlaylistManager.isSavingOrExpanding(this))
		{
			// Save any new tracks to the file.
			savePlaylist();
		}

		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Unbind from the service
		if (audioBound || bindRequested)
		{
			// The unbind also runs when only a bind was requested, since the connection was
			// already passed to bindService.
			unbindService(audioServiceConnection);
			audioBound = false;
			bindRequested = false;
		}

		PodcastListAdapter listAdapter = (PodcastListAdapter)(getListAdapter());

		if (listAdapter != null)
		{
			// The adapter's expand task reference is dropped while the activity is stopped.
			listAdapter.setExpandTask((ExpandTask)null);
		}

		// Unbind from the audio cache service
		if (audioCacheBound || audioCacheBinding)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}

		// Unregister receivers
		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityHooks.notifyStop(this);
		Analytics.endScreen(this);
	}

	/**
	 * Called when an activity is about to be backgrounded as a result of a user's choice.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		final AudioService audioService = this.audioService;
	}

	// UI
	private static final int DIALOG_ABOUT = 0;

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Shows a progress dialog while track info is being fetched.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu group IDs
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * Each group id names one context action, and onContextItemSelected switches on it, so the
	 * values must stay distinct.
	 */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_STREAM = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	/**
	 * Compared against by isHtmlChanged and kept across configuration changes.
	 */
	volatile String lastHtml;

	/**
	 * Whether the track info dialog is showing; it is saved under ShowingTrackInfo, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Track info texts shown by onPrepareDialog, filled by updateTrackInfo and saved across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Display rotation read when the activity was created.
	 */
	private int displayRotation = -1;
}
