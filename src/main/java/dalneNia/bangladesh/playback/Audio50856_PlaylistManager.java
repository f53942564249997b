/*
 * Runs playlist load, expand and save jobs as an IntentService: onHandleIntent takes queued
 * intents one at a time on the worker thread, chooses the job by action string, and shares the
 * working playlist through the static currentPlaylist. Results go out as broadcasts, and each
 * status change is stored by setStatus in a field and in private SharedPreferences, which the
 * static getStatus and is-helpers read. CANCEL is handled in onStartCommand, which sets volatile
 * flags that the worker checks after loading and around expansion. EXPAND and SAVE act on whatever
 * currentPlaylist holds, so a LOAD is expected before them.
 */
package dalneNia.bangladesh.playback;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio50856_PlaylistManager extends IntentService
{
	/**
	 * Kept as a field so the main-thread methods onStartCommand and onDestroy can set its state to
	 * CANCELLED.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Read by broadcastError for the STATUS extra and by onDestroy to spare a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Returns null unless the load succeeds and the file passes the age check; on the way it sets
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileAssetName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// Read before loading, so load time is not added to the age.
				long now_millis = System.currentTimeMillis();
				playlistFile.load(this, fileAssetName);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					long age_millis = now_millis - playlistFile.timestamp;
					// With maxAgeMillisecs 0 the check is off. Example: with a limit of 1000, a
					// timestamp 500 ms in the future gives age -500 and is STALE, and an age of
					// 400 gives FRESH.
					if (maxAgeMillisecs > 0 && (age_millis < 0 || age_millis > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnf)
			{ setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Works without a service instance; it returns UNKNOWN if no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("dalneNia.bangladesh.Audio50856.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{ Audio50856_PlaylistManager.currentPlaylist = playlist; }
		
	/**
	 * On success it broadcasts PLAYLIST_SAVED with the file name and returns early; each failure
	 * path ends in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null)
				try
				{
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("dalneNia.bangladesh.Audio50856.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcast);
					return;
				}
			catch (IOException ioe)
			{ ioe.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Updating the field before committing keeps broadcastError in step with the stored value;
	 * commit writes synchronously, before this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("dalneNia.bangladesh.Audio50856.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers must call setStatus first, because STATUS is read from the field; the file name and
	 * ID extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("dalneNia.bangladesh.Audio50856.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcast.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", fileName);
		if (playlistID != null)
			broadcast.putExtra("dalneNia.bangladesh.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{ return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING); }

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio50856_PlaylistManager()
	{ super("Audio50856_PlaylistManager"); }

	@Override
	public void onCreate()
	{ super.onCreate(); }

	@Override
	public void onDestroy()
	{ 
		// A save is left to finish; only other pending or running file work is cancelled, while
		// the expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("dalneNia.bangladesh.Audio50856.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME");
				// MAX_AGE_MILLISECS falls back to 86400000 when the intent omits it.
				long maxAgeMillisecs = intent.getLongExtra("dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFileName != null && !"".equals(playlistFileName))
				{
					Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
					// Any of the three cancel signals wins over the result, so a cancelled load
					// never replaces currentPlaylist.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("dalneNia.bangladesh.Audio50856.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sending so receivers of PLAYLIST_LOADED can
								// fetch the playlist at once.
								Audio50856_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", playlistFileName);
								sendBroadcast(broadcast);
							}
						}

						else // Loading failed
						{
							Intent broadcast = new Intent();
							broadcast.setAction("dalneNia.bangladesh.Audio50856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds the status loadPlaylist left, telling receivers why nothing
							// was loaded.
							broadcast.putExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", playlistFileName);
							sendBroadcast(broadcast);
						}
					}
				}
				else // Invalid or missing playlist filename.
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			}

			else if ("dalneNia.bangladesh.Audio50856.PlaylistManager.action.EXPAND".equals(action))
			{
				// Copies the current playlist's id, name, build mode, play order, repeat mode and
				// owner into a new playlist, adding tracks from four string-array resources whose
				// IDs come from intent extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist tempPlaylist = Audio50856_PlaylistManager.currentPlaylist;

				if (tempPlaylist != null)
				{
					String origPlaylistID = tempPlaylist.getId();
					int filesResID = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME");
					// Needs SAVE_AFTER_EXPANDING set; an empty FILENAME disables it, while a null
					// name passes here and fails later in savePlaylist.
					boolean autosave = (!"".equals(fileName) && intent.getBooleanExtra("dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist createdPlaylist = null;

					// Returns before the expander is created, so no resources are read after a
					// cancel.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylist.getId());
						return;
					}
					else if (tempPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new PlaylistExpander(tempPlaylist.getId(), tempPlaylist.getName());
							if (expander != null)
							{
								String[] tempFiles = resources.getStringArray(filesResID);
								String[] tempTitles = resources.getStringArray(titlesResID);
								String[] tempDescriptions = resources.getStringArray(descriptionsResID);
								String[] tempTrackTypes = resources.getStringArray(trackTypesResID);
								createdPlaylist = expander.
									setBuildMode(tempPlaylist.getBuildMode()).
									setPlayOrder(tempPlaylist.getPlayOrder()).
									setRepeatMode(tempPlaylist.getRepeatMode()).
									setOwner(tempPlaylist.getOwner()).
									addTracks(tempFiles, tempTitles, tempDescriptions, tempTrackTypes).
									build();
							}
						}
					}
					// A cancel that arrives during build leaves the expander cancelled; the built
					// result is then ignored.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistID);
					}
					else
					{
						if (createdPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							if (createdPlaylist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("dalneNia.bangladesh.Audio50856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Audio50856_PlaylistManager.currentPlaylist = createdPlaylist;
								broadcast.putExtra("dalneNia.bangladesh.PlaylistManager.extra.PLAYLIST_ID", createdPlaylist.getId());
								sendBroadcast(broadcast);
							}
							// Saving happens only after the EXPANDED broadcast, so a save failure
							// is reported separately.
							if (autosave)
								savePlaylist(createdPlaylist, fileName);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, origPlaylistID);
						}
					}
				}
				else // Invalid or missing original playlist.
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if ("dalneNia.bangladesh.Audio50856.PlaylistManager.action.SAVE".equals(action))
			{
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFileName = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio50856_PlaylistManager.currentPlaylist, playlistFileName);
			}

			else if ("dalneNia.bangladesh.Audio50856.PlaylistManager.action.CANCEL".equals(action))
			{
				// No action. Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL reaches the flags while the worker
	 * is busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		if (intent != null)
			if ("dalneNia.bangladesh.Audio50856.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// The intent is still handed to super below, and onHandleIntent then ignores
				// CANCEL.
				stopSelf();
			}
		return super.onStartCommand(intent, flags, startID);
	}
}
