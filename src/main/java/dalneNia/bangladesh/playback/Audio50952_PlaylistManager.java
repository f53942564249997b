/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, driven by
 * intent actions, and reports each outcome as a broadcast. onHandleIntent sends LOAD to
 * loadPlaylist, builds EXPAND with a PlaylistExpander from the current playlist and four
 * string-array resources, and sends SAVE to savePlaylist. Each step records a PlaylistStatus
 * through setStatus, both in a field and in shared preferences, so the static readStatus,
 * isLoading, isSaving and isExpanding helpers can check progress from any context. The loaded or
 * expanded playlist lives in a static field that callers reach through getCurrentPlaylist and
 * setCurrentPlaylist. A CANCEL intent is handled in onStartCommand on the main thread, which sets
 * the cancelled flag, cancels in-flight work and stops the service.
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

public class Audio50952_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this store
	 * cancelled while onHandleIntent is using it on the worker thread. It holds the latest load or
	 * save task.
	 */
	private volatile PlaylistFile playlistStore;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset in this class. After that, a LOAD on this instance
	 * reports CANCELLED_LOADING and an EXPAND stops before building.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it is shared across service instances and with callers of getCurrentPlaylist. A
	 * successful LOAD or EXPAND replaces it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio50952_PlaylistManager() {
		super(Audio50952_PlaylistManager.class.getSimpleName());
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads into a fresh PlaylistFile and converts it only if the file's timestamp is no older
	 * than maxAgeMillisecs. Otherwise it returns null and leaves the reason in status. Example: a
	 * timestamp 90,000,000 ms old against the default 86,400,000 gives STALE. A future timestamp
	 * gives a negative age, which is also stale. If the store reports cancelled or failed, no
	 * status is set here.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new PlaylistFile();
		if (playlistStore != null) {
			try {
				// Taken before load, so the time spent reading is not added to the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, playlistFileName);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long age = now - playlistStore.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads what setStatus persisted under the same preferences name and key. Returns UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = (SharedPreferences)context.getSharedPreferences("dalneNia.bangladesh.Audio50952.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name, or valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	
	static void setCurrentPlaylist(Playlist playList) {
		currentPlaylist = playList;
	}
	
	/**
	 * A null playlist, or a null or empty name, gives ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a new PlaylistFile and written. Success gives SAVED and
	 * a PLAYLIST_SAVED broadcast with the file name; an IOException gives ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistFile(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("dalneNia.bangladesh.Audio50952.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
				} catch(IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so the stored status is updated before any broadcast sent
	 * after this call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("dalneNia.bangladesh.Audio50952.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status name so receivers can tell which step failed. The file
	 * name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("dalneNia.bangladesh.Audio50952.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Also true during EXPANDING, as is isSaving, because an expand may end with a save when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Flags an unfinished store as cancelled unless status is SAVING, so a save in progress is
	 * left to finish. A pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = TaskState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("dalneNia.bangladesh.Audio50952.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86,400,000 ms, one day. Zero or less accepts any age.
				final long maxAgeMillisecs = intent.getLongExtra("dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
					// Checked after the load returns because a CANCEL can arrive on the main
					// thread while the file is being read.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction("dalneNia.bangladesh.Audio50952.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								intentBroadcast.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", playlistFileName);
								sendBroadcast(intentBroadcast);
							}
						} else {
							// status says why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING when the store reported failure.
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction("dalneNia.bangladesh.Audio50952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							intentBroadcast.putExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS", status.name());
							intentBroadcast.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", playlistFileName);
							sendBroadcast(intentBroadcast);
						}
					}
				}
			} else if ("dalneNia.bangladesh.Audio50952.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = originalPlaylist.getId();
					// All four ids default to 0, which names no resource, so getStringArray throws
					// Resources.NotFoundException unless each extra is supplied.
					final int filesArrayResId = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResId = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsArrayResId = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesArrayResId = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME");
					// A missing FILENAME is null and passes this check; savePlaylist then rejects
					// it. Example: SAVE_AFTER_EXPANDING true with no name expands, broadcasts,
					// then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra("dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.getId());
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(originalPlaylist.getId(), originalPlaylist.getName());
							if (expander != null) {
								String[] files = resources.getStringArray(filesArrayResId);
								String[] titles = resources.getStringArray(titlesArrayResId);
								String[] descriptions = resources.getStringArray(descsArrayResId);
								String[] trackTypes = resources.getStringArray(typesArrayResId);
								// Copies build mode, play order, repeat mode and owner from the
								// original, then adds tracks from the four parallel arrays.
								playlist = expander
										.setBuildMode(originalPlaylist.getBuildMode())
										.setPlayOrder(originalPlaylist.getPlayOrder())
										.setRepeatMode(originalPlaylist.getRepeatMode())
										.setOwner(originalPlaylist.getOwner())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}					
						}
					}
					// A cancelled expander wins over a playlist that was still built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);	
							if (playlist != null) {
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction("dalneNia.bangladesh.Audio50952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intentBroadcast.putExtra("dalneNia.bangladesh.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
								sendBroadcast(intentBroadcast);
							}
							// Runs after the EXPANDED broadcast, so status moves on to SAVING and
							// then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if ("dalneNia.bangladesh.Audio50952.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds. When it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME"));
			} else if ("dalneNia.bangladesh.Audio50952.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
		
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
	 * intent is still being handled. The CANCEL intent is still passed to super, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("dalneNia.bangladesh.Audio50952.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
