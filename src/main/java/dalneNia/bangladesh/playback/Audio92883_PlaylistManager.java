/*
 * A background playlist service that handles LOAD, EXPAND, SAVE and CANCEL intents and announces
 * results through broadcasts. Loading reads a timestamped file and accepts it only within a
 * maximum age. Expanding rebuilds the current playlist with tracks from string-array resources and
 * can optionally save the result. Every stage persists a PlaylistStatus through setStatus to its
 * own shared-preferences file, which the static query helpers read back. The playlist itself is
 * kept in a static field shared with callers, and cancellation is signalled from onStartCommand
 * through volatile fields that the worker thread checks.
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

public class Audio92883_PlaylistManager extends IntentService {

	/**
	 * The main thread writes this field on cancel or destroy while the worker thread uses it,
	 * hence volatile. It refers to the most recent load or save.
	 */
	private volatile PlaylistFile playlistStore;
	private volatile PlaylistExpander expander;
	/**
	 * Once a CANCEL sets this, nothing here clears it. Any later LOAD on this instance is reported
	 * as cancelled, and EXPAND returns before building.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The shared playlist that getCurrentPlaylist returns. It is overwritten on a successful load
	 * or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	public Audio92883_PlaylistManager() {
		super(Audio92883_PlaylistManager.class.getSimpleName());
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only for a loaded, uncancelled, unfailed file whose age is within the
	 * limit. Example: with a limit of 3,600,000 ms, a file saved 7,200,000 ms before now is STALE
	 * and null is returned. A missing file sets NOT_FOUND, and other IO errors set ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new PlaylistFile();
		if (playlistStore != null) {
			try {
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
	 * Reads the shared-preferences entry written by setStatus, falling back to UNKNOWN if the key
	 * is absent.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = (SharedPreferences)context.getSharedPreferences("dalneNia.bangladesh.Audio92883.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException unless the stored string names a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	
	static void setCurrentPlaylist(Playlist playList) {
		currentPlaylist = playList;
	}
	
	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it moves
	 * through SAVING to SAVED, or to ERROR_SAVING on IOException, and broadcasts the outcome.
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
					intent.setAction("dalneNia.bangladesh.Audio92883.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * Keeps the field and the stored value in step; the synchronous commit() means the new value
	 * is written before the caller broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("dalneNia.bangladesh.Audio92883.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers learn the failing stage from the STATUS extra, which is always present. FILENAME
	 * and PLAYLIST_ID appear only when given.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("dalneNia.bangladesh.Audio92883.PlaylistManager.broadcast.ERROR");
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
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can finish with
	 * a save.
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
	 * A store that is still pending or running is cancelled, except during SAVING so the write can
	 * complete. An unfinished expander is cancelled in all cases.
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
			if ("dalneNia.bangladesh.Audio92883.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME");
				// Without the extra, a playlist up to one day (86,400,000 ms) old is accepted; a
				// value of 0 or less disables the age check.
				final long maxAgeMillisecs = intent.getLongExtra("dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
					// A CANCEL handled on the main thread during the load is detected here, after
					// loadPlaylist returns.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction("dalneNia.bangladesh.Audio92883.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting, so receivers reading
								// getCurrentPlaylist get the just-loaded playlist.
								currentPlaylist = playlist;
								intentBroadcast.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", playlistFileName);
								sendBroadcast(intentBroadcast);
							}
						} else {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction("dalneNia.bangladesh.Audio92883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The STATUS extra carries the reason, such as STALE or NOT_FOUND, set
							// by loadPlaylist.
							intentBroadcast.putExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS", status.name());
							intentBroadcast.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", playlistFileName);
							sendBroadcast(intentBroadcast);
						}
					}
				}
			} else if ("dalneNia.bangladesh.Audio92883.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = originalPlaylist.getId();
					// Missing id extras default to 0, and getStringArray throws
					// Resources.NotFoundException for that id.
					final int filesArrayResId = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResId = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsArrayResId = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesArrayResId = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME");
					// Only an empty name is excluded here; a null name reaches savePlaylist and
					// ends as ERROR_SAVING after the EXPANDED broadcast.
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
								// The new playlist keeps the original's id, name, modes and owner,
								// and takes its tracks from the four arrays read above.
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
					// Cancellation during the build takes precedence, even if build returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);	
							if (playlist != null) {
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction("dalneNia.bangladesh.Audio92883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intentBroadcast.putExtra("dalneNia.bangladesh.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
								sendBroadcast(intentBroadcast);
							}
							// Saving follows the EXPANDED broadcast, so listeners see
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
							if (saveAfterExpanding) {
								savePlaylist(playlist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if ("dalneNia.bangladesh.Audio92883.PlaylistManager.action.SAVE".equals(action)) {
				// Uses the shared currentPlaylist; if none has been loaded or expanded, the save
				// fails with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME"));
			} else if ("dalneNia.bangladesh.Audio92883.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
		
	/**
	 * Handles CANCEL immediately on the main thread rather than waiting in the worker queue: it
	 * sets the flag, cancels the store and expander, and calls stopSelf.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("dalneNia.bangladesh.Audio92883.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
