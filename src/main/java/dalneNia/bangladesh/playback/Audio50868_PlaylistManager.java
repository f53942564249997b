package dalneNia.bangladesh.playback;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass to load, expand and save a playlist in the background on another thread.</p>
 */
public class Audio50868_PlaylistManager extends IntentService {

	/** True if the task has been cancelled. */
	private volatile boolean cancelled = false;

	/** The current playlist. */
	private static Playlist currentPlaylist = null;

	/** The object which is expanding a template into a real playlist. */
	private volatile PlaylistExpander expander = null;

	/** The object to initialise, load and save the current playlist. */
	private volatile PlaylistFile store = null;

	/**
	 * The current playlist status.
	 * This shadows a value in an {@link android.content.SharedPreferences} object.
	 * @see #setStatus
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Default empty constructor.
	 */
	public Audio50868_PlaylistManager() {
		// The name given to super names the single worker thread; every started intent queues onto
		// it, so a load, an expansion and a save in one service never run at the same time.
		super("Audio50868_PlaylistManager");
	}

	/**
	 * Get the current playlist
	 * @return Playlist The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is static, so it is shared by all instances and outlives one run of the
		// service; the worker thread replaces it after a successful load or expansion.
		return currentPlaylist;
	}

	
	/**
	 * <p>Load an archived playlist file.</p>
	 * 
	 * <p>If a playlist is stale, or cannot be found or loaded,
	 * then the caller may have to expand a playlist template to create a fresh playlist.</p>
	 * 
	 * <p>Note: this is a private method, which the {@link #onHandleIntent} method
	 * will call within the worker thread.</p>
	 * 
	 * @param filename The name of a file to read.
	 * @param maxAge The maximum age in milliseconds.
	 * If the file is older than this, then it will not be loaded.
	 * If the max age is zero or less, then age will not be a restriction.
	 * @return Playlist The loaded playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist loaded = null;

		store = new PlaylistFile();
		if (store != null) {
			try {
				// The time is taken before the read, so time spent reading does not count towards
				// the playlist's age.
				long now = System.currentTimeMillis();

				store.load(this, filename);

				if (! store.isCancelled() && !store.isFailed()) {

					// age of the stored playlist
					long age = now - store.timestamp;

					// A max age of zero or less turns the age check off, and a negative age counts
					// as not fresh. Example: with the default 86400000, a file written 90000000 ms
					// ago is 3600000 ms too old and is marked STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

						loaded = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

					} else {
						// too old: set stale status
						setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (FileNotFoundException e) {
				// A missing file is kept apart from a failed read, so a receiver can tell "nothing
				// stored" from "stored but unreadable"; both return null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null in every case except a fresh file that was read successfully; the status written
		// above tells callers which case occurred.
		return loaded;
	}

	
	/**
	 * <p>Get the current playlist manager status from the shared preferences object.</p>
	 *
	 * @param context The context from which the method is called
	 * @return PlaylistStatus The status of the playlist.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus current = PlaylistStatus.UNKNOWN;
		
		// Static callers read the stored value rather than the field, so they see the last status
		// written by the service even while no instance is reachable. The file name and key must
		// match those in setStatus.
		SharedPreferences prefs = context.getSharedPreferences(
				"dalneNia.bangladesh.Audio50868.PlaylistManager",
				Context.MODE_PRIVATE);
		
		// valueOf throws IllegalArgumentException for a stored name that matches no constant, so
		// renaming a PlaylistStatus constant can break reading an older stored value.
		if (prefs != null && prefs.contains("STATUS")) {
			// CAUTION: ensure that name in enumeration constrant matches key!
			current = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return current;
	}  //getStatus


	/**
	 * Static method to set the current playlist
	 * @param playlist Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * <p>Save the supplied playlist to an archived playlist file.</p>
	 * 
	 * <p>Note: this method is private,
	 * and the {@link #onHandleIntent} method will call this method in the worker thread.</p>
	 * 
	 * @param playlist The supplied <tt>Playlist</tt>.
	 * @param filename The name of the file to which the playlist should be saved.
	 * 
	 * @see #onHandleIntent
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null or empty playlist or filename skips straight to the error broadcast below.
		if (playlist != null && filename != null && ! "".equals(filename)) {

			// This is set here as well because the expand path calls this method directly, without
			// going through the SAVE action.
			setStatus(PlaylistStatus.SAVING);

			// The field is replaced so that a cancel or onDestroy acts on the save in progress.
			store = new PlaylistFile(playlist);
			if (store != null) {
				try {
					store.save(this, filename);

					// SAVED is stored before the broadcast, so a receiver that calls getStatus
					// sees the final state.
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("dalneNia.bangladesh.Audio50868.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);

					// This return skips the error path; an IOException falls through to it.
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// reached if the playlist or filename is missing, or saving failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error broadcast carries the filename if given, but never a playlist id.
		broadcastError(filename, null);
	}  //savePlaylist


	/**
	 * <p>Set the current playlist manager status in the shared preferences object.
	 * Unlike the corresponding <tt>getStatus()</tt> method, this method is not static.</p>
	 * 
	 * @param newStatus The current status.
	 * @see #getStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {

		// update private playlist manager status variable
		this.status = newStatus;

		// This must use the same preferences file name and key as getStatus.
		SharedPreferences prefs = getSharedPreferences(
				"dalneNia.bangladesh.Audio50868.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}  //setStatus
	
	
	/**
	 * Broadcast an error with the current status and, if given, the filename and playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		// The status extra is taken from the field, so callers must set the status before calling
		// this method.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("dalneNia.bangladesh.Audio50868.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// put the status name as a string as an extra
		broadcastIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcastIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		sendBroadcast(broadcastIntent);

	}  //broadcastError

	
	
	/**
	 * Convenience method to determine whether the playlist is being expanded
	 * @param context The context from which the method is called
	 * @return boolean True if a playlist template is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	} 


	/**
	 * <p>Convenience method to determine whether the playlist is being loaded or expanded.</p> 
	 * 
	 * <p>This method does not consider whether the playlist is being saved.</p>
	 * @param context The context from which the method is called
	 * @return boolean True if a playlist is being loaded or a template is being expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		// The status persists in preferences across service runs, so these helpers report the last
		// value written, not whether a worker is currently active.
		return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
	} 


	/**
	 * Convenience method to determine whether the playlist is being saved or expanded
	 * @param context The context from which the method is called
	 * @return boolean True if a playlist is being saved or a template is being expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
	} 


	/**
	 * Called by the system when the service is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}  //onCreate
	

	/**
	 * <p>Clean up any running tasks.</p>
	 * 
	 * <p>A running load is cancelled unless a save is in progress;
	 * a pending or running expansion is cancelled.</p>
	 */
	@Override
	public void onDestroy() {

		// A store is flagged as cancelled only when no save is under way, so a save is left to
		// finish when the service is destroyed.
		if (status != PlaylistStatus.SAVING
				&& store != null && (store.isPending() || store.isRunning())) {
			store.state = TaskState.CANCELLED;
		}

		// An expansion is cancelled while it is pending or running.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}  //onDestroy


	
	/**
	 *<p> This method does the work specified by the <code>IntentService</code> object passed in.
	 * This method is invoked on the worker thread with a request to process.
	 * Only one <code>Intent</code> is processed at a time,
	 * but the processing happens on a worker thread that runs independently
	 * from other application logic.
	 * So, if this code takes a long time, it will hold up other requests
	 * to the same <code>IntentService</code>, but it will not hold up anything else.</p>
	 *  
	 * @param intent The supplied Intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			// Actions include this class's own prefix, but extra keys use a shared prefix without
			// it.
			if ("dalneNia.bangladesh.Audio50868.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME");

				// The 24-hour default applies only when the extra is absent; pass zero or less to
				// accept a file of any age.
				long maxAge = intent.getLongExtra(
						"dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);  // 24 hours

				// No read is attempted here; a null filename is left out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					// Cancellation is checked after loading because CANCEL is handled on the main
					// thread and may arrive while the read is running. A store marked cancelled
					// is also reported as a cancelled load.
					Playlist loaded = loadPlaylist(filename, maxAge);

					// maybe the task was cancelled while it was running
					if (cancelled
							|| (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (loaded == null) {

						// The status extra (STALE, NOT_FOUND, ERROR_LOADING or another value) lets
						// a receiver decide whether to expand a template instead.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("dalneNia.bangladesh.Audio50868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);

					} else {

						if (loaded != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("dalneNia.bangladesh.Audio50868.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is set before the broadcast, so a receiver calling
							// getCurrentPlaylist sees the loaded one.
							currentPlaylist = loaded;
							broadcastIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}

			} else if ("dalneNia.bangladesh.Audio50868.PlaylistManager.action.EXPAND".equals(action)) {	

				setStatus(PlaylistStatus.EXPANDING);

				Resources resources = null;
				String[] filenames = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				Playlist expanded = null;

				// The template is whatever playlist is current, so a load or setCurrentPlaylist
				// must come first; without one the result is ERROR_EXPANDING with no ids.
				Playlist toExpand = currentPlaylist;

				String playlistId = null;
				int filesResId = 0;
				int titlesResId  = 0;
				int descriptionsResId  = 0;
				int trackTypesResId = 0;
				String filename = null;
				int save = 0;

				if (toExpand != null)  {
					playlistId = toExpand.getId();

					// All four resource ids are needed. An id left at 0 reaches getStringArray,
					// which throws Resources.NotFoundException for an id that does not exist.
					filesResId = intent.getIntExtra(
							"dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID",
							0);
					
					titlesResId = intent.getIntExtra(
							"dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID",
							0);
					
					descriptionsResId = intent.getIntExtra(
							"dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					
					trackTypesResId = intent.getIntExtra(
							"dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);

					filename = intent.getStringExtra(
							"dalneNia.bangladesh.PlaylistManager.extra.FILENAME");

					// A null filename still passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						if (intent.getBooleanExtra(
								"dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false)) {
							save = 1;
						}
					}
				}

				// A CANCEL received before this point skips the build entirely.
				if (toExpand != null && cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.getId());
					return;

				} else if (toExpand != null) {

					resources = getResources();
					if (resources != null) {

						// The expander is stored in the field before build runs, so onStartCommand
						// or onDestroy can cancel it mid-build.
						expander = new PlaylistExpander(toExpand.getId(), toExpand.getName());

						if (expander != null) {

							filenames = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);

							expanded = expander.setBuildMode(toExpand.getBuildMode())
									.setPlayOrder(toExpand.getPlayOrder())
									.setRepeatMode(toExpand.getRepeatMode())
									.setOwner(toExpand.getOwner())
									.addTracks(filenames, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// Cancellation is tested before the null result, so a cancelled build that returns
				// null reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (toExpand == null) {

					// there is no playlist template to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else if (expander != null && expander.isCancelled()) {
					// maybe the task was cancelled while it was running

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else if (expanded == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);

				} else {

					setStatus(PlaylistStatus.EXPANDED);

					if (expanded != null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("dalneNia.bangladesh.Audio50868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the template before the broadcast, so the
						// template is no longer reachable through getCurrentPlaylist.
						currentPlaylist = expanded;
						broadcastIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.PLAYLIST_ID",
								expanded.getId());
						sendBroadcast(broadcastIntent);
					}

					// The save runs after the expanded broadcast and sends its own SAVED or error
					// broadcast.
					if (save == 1) {
						savePlaylist(expanded, filename);
					}
				}

			} else if ("dalneNia.bangladesh.Audio50868.PlaylistManager.action.SAVE".equals(action)) {

				// This saves whatever playlist is current when the intent is dequeued, which is
				// after any earlier queued load or expansion.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist,
						intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME"));

			} else if ("dalneNia.bangladesh.Audio50868.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}  //onHandleIntent


	/**
	 * <code>onStartCommand(Intent intent, int flags, int startId)</code> is called
	 * every time a client starts the service by calling
	 * {@link android.content.Context#startService} with this argument.
	 * If the service is being started for the first time,
	 * the system calls your onCreate() method before calling this method.
	 * @param intent The supplied Intent
	 * @param flags The flags
	 * @param startId The startId
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("dalneNia.bangladesh.Audio50868.PlaylistManager.action.CANCEL".equals(action)) {

				// CANCEL is handled here on the main thread because onHandleIntent would see it
				// only after the queued work ahead of it. The flag stays set for this instance, so
				// later queued loads and expansions also report cancellation.
				cancelled = true;
				if (store != null) { store.state = TaskState.CANCELLED; }
				if (expander != null) { expander.cancel(); }
				// stopSelf leads to onDestroy, which cancels any tasks still running.
				stopSelf();
			}
		}

		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);

	}  //onStartCommand


}
