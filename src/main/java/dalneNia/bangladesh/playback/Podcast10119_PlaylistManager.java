/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome as a broadcast carrying the file name,
 * playlist id or a status name. Every step records a PlaylistStatus both in the status field and
 * in private shared preferences, so the static helpers can query progress without a service
 * instance. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE read,
 * so both report an error until something has set it. A CANCEL intent is handled in
 * onStartCommand, on the main thread, where it flags the in-flight file task and expander.
 */
package dalneNia.bangladesh.playback;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast10119_PlaylistManager extends IntentService {

	//******** declare members ********************************************************

	private static Playlist currentPlaylist;
	/**
	 * Kept in a field so that onStartCommand and onDestroy, on the main thread, can mark the task
	 * cancelled while the worker thread is using it.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the value last written by setStatus, and the error and not-loaded broadcasts read it
	 * for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	//******** Constructor ************************************************************

	public Podcast10119_PlaylistManager() {
		super("Podcast10119_PlaylistManager");
	}

	//******** methods ******************************************************************

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads without being cancelled or failing and is fresh
	 * enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves
	 * the status unchanged if the file task was cancelled or failed.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				long fileAgeMilliSeconds;
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					fileAgeMilliSeconds = now - playlistFile.timestamp;
					// A max age of zero or less turns the check off, and a negative age (a
					// timestamp in the future) counts as stale; with max 1000 and an age of 1500,
					// the result is STALE and null.
					if (maxAgeMilliSeconds > 0 && (fileAgeMilliSeconds < 0 || fileAgeMilliSeconds > maxAgeMilliSeconds)) {
						setStatus(PlaylistStatus.STALE);
						}
					else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads what setStatus committed, returning UNKNOWN when nothing has been stored; valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper appContext) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = appContext.getSharedPreferences("dalneNia.bangladesh.Podcast10119.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			readStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", readStatus.name()));
		}
		return readStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING; otherwise the file
	 * is written and PLAYLIST_SAVED is broadcast with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			// While the status is SAVING, onDestroy leaves this file task alone instead of
			// cancelling it.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("dalneNia.bangladesh.Podcast10119.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * commit writes before it returns, so a readStatus call made just after sees the new value.
	 */
	private void setStatus(PlaylistStatus statusValue) {
		status = statusValue;
		SharedPreferences sharedPreferences = getSharedPreferences("dalneNia.bangladesh.Podcast10119.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", statusValue.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Callers set the error status first, because the STATUS extra is read from the field; the
	 * file name and id extras are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("dalneNia.bangladesh.Podcast10119.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * A status stays persisted until the next setStatus call, including one left by an interrupted
	 * task.
	 */
	static boolean isExpanding(ContextWrapper appContext) {
		PlaylistStatus savedStatus = readStatus(appContext);
		return (savedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus savedStatus = readStatus(appContext);
		return (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus savedStatus = readStatus(appContext);
		return (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Load tasks are marked cancelled here, but a save in progress is not.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = TaskState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("dalneNia.bangladesh.Podcast10119.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME");
				// default maximum age is one day
				long maxAgeMilliSeconds = intent.getLongExtra("dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing name skips the load entirely, so no file task is created for this
				// request.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSeconds);
					// Cancellation is checked before the null result, since a cancelled load also
					// returns null; a cancelled expander from an earlier EXPAND in this instance
					// also counts.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist ==  null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("dalneNia.bangladesh.Podcast10119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
					}
					else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("dalneNia.bangladesh.Podcast10119.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers can read
							// it through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if ("dalneNia.bangladesh.Podcast10119.PlaylistManager.action.EXPAND".equals(action)) {
				// Rebuilds the current playlist with tracks taken from four string-array resources
				// whose ids come from the intent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = playlist.getId();
					// A missing id stays 0, which getStringArray rejects with
					// Resources.NotFoundException, so all four extras are needed.
					int filesResId = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesResId = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsResId = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesResId = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					String fileName = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null name passes this test, so a save can still be requested, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra("dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Resources resources = null;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;

					// This returns early without creating an expander, with the id of the playlist
					// in the error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					}
					else if (playlist == null || (resources = getResources()) == null) {
						playlist = null;
					}
					else {
						playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getName());
						if (playlistExpander == null){
							playlist = null;
						}
						else {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							// Build mode, play order, repeat mode and owner are copied from the
							// current playlist, so only the tracks come from the resources.
							playlist = playlistExpander
									.setBuildMode(playlist.getBuildMode())
									.setPlayOrder(playlist.getPlayOrder())
									.setRepeatMode(playlist.getRepeatMode())
									.setOwner(playlist.getOwner())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}

					// An expander cancelled during build takes precedence over a null result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId );
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("dalneNia.bangladesh.Podcast10119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					}
				}
			}
			else if ("dalneNia.bangladesh.Podcast10119.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set before the name is checked, and savePlaylist then replaces it with
				// SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), fileName);
			}
			else if ("dalneNia.bangladesh.Podcast10119.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("dalneNia.bangladesh.Podcast10119.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs before the intent is queued, so it reaches a task that onHandleIntent
				// is running at that moment.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy; the CANCEL intent is still passed to super and
				// queued, and onHandleIntent does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
