package dalneNia.bangladesh.playback;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs one command intent at a time on the IntentService worker thread: load, expand or save a
 * playlist, each reported by a broadcast. Cancel is the exception and is acted on from
 * onStartCommand on the main thread. Status lives in a sharedpref named for this class, so it
 * outlives the service instance and stays apart from Audio50892_PlaylistManager's status.
 */
public class Audio50893_PlaylistManager extends IntentService {
    private static final String SHAREDPREF_NAME = "dalneNia.bangladesh.Audio50893.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD_PLAYLIST = "dalneNia.bangladesh.Audio50893.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "dalneNia.bangladesh.Audio50893.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "dalneNia.bangladesh.Audio50893.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = "dalneNia.bangladesh.Audio50893.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED_ACTION
            = "dalneNia.bangladesh.Audio50893.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION
            = "dalneNia.bangladesh.Audio50893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION
            = "dalneNia.bangladesh.Audio50893.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION
            = "dalneNia.bangladesh.Audio50893.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_ERROR_ACTION
            = "dalneNia.bangladesh.Audio50893.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys carry no class-specific segment, so receivers read status, filename and
     * playlist id under the same keys whichever manager class sent the broadcast.
     */
    private static final String PLAYLIST_MANAGER_STATUS = "dalneNia.bangladesh.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_MANAGER_FILENAME_EXTRA = "dalneNia.bangladesh.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA
            = "dalneNia.bangladesh.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA
            = "dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_FILES_RES_ID_EXTRA
            = "dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA
            = "dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA
            = "dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA
            = "dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA
            = "dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile PlaylistFile storage; // Used to load or save the playlist
    private volatile PlaylistExpander expander; // Used to generate an expanded playlist
    /**
     * Static, so every instance of this class shares it, but each manager class keeps its own.
     */
    private static Playlist currentPlaylist; // The playlist most recently loaded, expanded or set.

    public Audio50893_PlaylistManager() {
        super("Audio50893_PlaylistManager");
    }

    /**
     * Get the current playlist, shared by all instances of this {@code PlaylistManager}.
     * The current playlist will be the one that was most recently loaded, expanded or set.
     * @return The current <code>Playlist</code>, or <code>null</code> if there is no current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load a playlist.
     * Returns the loaded playlist if a playlist file exists and is
     * no older than {@code maxAgeMillis}, otherwise returns <code>null</code>.
     * </p>
     * This method sets the status (e.g. to {@code FRESH}, {@code STALE}, {@code NOT_FOUND}
     * or {@code ERROR_LOADING}) and so writes it to a sharedpref.
     * </p>
     * This method is called by {@code onHandleIntent} to load a playlist upon receiving a {@code ACTION_LOAD_PLAYLIST}
     * intent (a kind of command) passed via startService().
     * @param filename  Name of file to load playlist from.
     * @param maxAgeMillis Max age of playlist file, in millisecs. The playlist will only be loaded if this
     *                     file is no more than {@code maxAgeMillis} old. If file is older, {@code null}
     *                     will be returned and the saved status for this {@code PlaylistManager} will be set
     *                     to {@code STALE}
     * @return The loaded {@code Playlist} object if successful, else {@code null}.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so a cancel arriving in onStartCommand can mark this task cancelled
        // while it loads.
        storage = new PlaylistFile();
        if (storage != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward its age.
                long currentTimeMillis = System.currentTimeMillis();
                storage.load(Audio50893_PlaylistManager.this, filename);
                // If the load was cancelled or failed without throwing, no status is set here, the
                // caller's LOADING stays, and null is returned.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 (one day), a file saved 90000000 ms
                    // before the read is over the limit, so the result is STALE and null. A
                    // maxAgeMillis of zero or less turns the age check off and any loaded file is
                    // used.
                    long ageMillis = currentTimeMillis - (storage.savedAtMillis);
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        // Playlist file too old to reuse. (A -ve age might occur if the save
                        // date is erroneous.)
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.toPlaylist(Audio50893_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // No cached playlist exists yet.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read latest value of status for this {@code PlaylistManager}.
     * The status is stored as a sharedpref so that it is accessible from
     * multiple instances of the {@code Playlistmanager}. The {@code setStatus}
     * method updates both the member var and the sharedpref.
     * @return The current status of the {@code PlaylistManager}.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp
                = ctx.getSharedPreferences(SHAREDPREF_NAME, ContextWrapper.MODE_PRIVATE);
        // With no stored key, for example before any command has run, UNKNOWN is returned.
        if (sp != null && sp.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
            String statusName = sp.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // The stored string must be a PlaylistStatus constant name, as setStatus writes it;
            // valueOf throws IllegalArgumentException for any other.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Set the playlist.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Save a playlist to a file and broadcast the result.
     * @param playlist The playlist to save.
     * @param filename Name of file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the storage task exists, so onDestroy leaves this save running.
            setStatus(PlaylistStatus.SAVING);
            storage = new PlaylistFile(playlist);
            if (storage != null) {
                try {
                    storage.save(Audio50893_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Send saved broadcast to all recipients.
                    Intent saved = new Intent();
                    saved.setAction(PLAYLIST_SAVED_ACTION);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
                    // Only a completed save reaches this return and skips the error path below.
                    sendBroadcast(saved);
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Either the playlist or filename was invalid,
        // or we had an exception while saving the playlist.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Write new value of status into both the sharedpref and member var of this
     * {@code PlaylistManager} instance.
     * <p/>
     * The status is stored as a sharedpref so that it is accessible from
     * multiple instances of {@code Playlistmanager}. The {@code setStatus}
     * method updates both the member var and the sharedpref.
     * See javadoc for {@code readStatus} for more info.
     *
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is written first because broadcastError and onDestroy read the field, not the
        // sharedpref.
        this.status = status;
        SharedPreferences sp
                = getSharedPreferences(SHAREDPREF_NAME, ContextWrapper.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS_KEY, status.name());
                // commit writes synchronously, so a readStatus from another component straight
                // afterwards sees the new value; the wait falls on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Send error broadcast to all recipients.
        Intent error = new Intent();
        error.setAction(PLAYLIST_MANAGER_ERROR_ACTION);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so callers set the failure status before calling
        // this.
        error.putExtra(PLAYLIST_MANAGER_STATUS, status.name());
        // A null filename or playlist id is left out of the intent rather than sent as a null
        // extra.
        if (filename != null) {
            error.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            error.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, playlistId);
        }
        sendBroadcast(error);
    }

    /**
     * These read the persisted status, so they answer from any context even when no service
     * instance is running; the answer is whatever status was last committed.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));

    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Unless the playlist is being saved, stop a storage task
        // that is still busy when the service goes away.
        if (status != PlaylistStatus.SAVING
                && storage != null && (storage.isRunning() || storage.isPending())
                ) {
            // Cancel any task that may be in progress.
            storage.state = TaskState.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    /**
     * Handles the following intents:
     * ACTION_LOAD <br/>
     * ACTION_EXPAND <br/>
     * ACTION_SAVE <br/>
     * ACTION_CANCEL <br/>
     * <br/>
     *
     * If load succeeds, a broadcast will be sent with action PLAYLIST_LOADED_ACTION
     * and also the sharedpref will be updated.
     * If load fails, a broadcast will be sent with action PLAYLIST_NOT_LOADED_ACTION
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding is true
                // from the start of the command.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
                // 86400000 ms is 24 × 60 × 60 × 1000. A sender passing 0 or less turns the age
                // check off in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra
                        (PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA,
                                86400000L); // one day
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Report cancellation if the service or one of its tasks was cancelled.
                if (cancelled
                        || (storage != null && storage.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // A cancel wins even when a playlist was loaded: the current playlist is left
                    // unchanged and no loaded broadcast is sent. An expander left from an earlier
                    // expand in this instance also counts.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Send loaded broadcast to all recipients.
                    if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(PLAYLIST_LOADED_ACTION);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the loaded one.
                        setCurrentPlaylist(playlist);
                        loaded.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
                        sendBroadcast(loaded);
                    }
                } else {
                    // Playlist could not be loaded; broadcast failure to all recipients instead.
                    Intent loaded = new Intent();
                    loaded.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                    // file task failed without throwing.
                    loaded.putExtra(PLAYLIST_MANAGER_STATUS, status.name());
                    loaded.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
                    sendBroadcast(loaded);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // The raw playlist from which we'll start expanding.
                final Playlist source = currentPlaylist;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if (source != null) {
                    playlistId = source.getId();
                    // Each resource id defaults to 0, which is not a valid resource id;
                    // getStringArray then throws Resources.NotFoundException, so senders must
                    // supply all four ids.
                    final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA, 0);
                    final int descrsResId = intent.getIntExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
                    // A missing filename is not the empty string and so passes this test;
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA, false);
                    Resources res;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.getId());
                        return;
                    } else if (source != null && (res = getResources()) != null) {
                        // Kept in the field before building so a cancel from onStartCommand can
                        // reach it.
                        expander = new PlaylistExpander(source.getId(), source.getName());
                        if (expander != null) {
                            final String[] urls = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descrsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expanded = expander.withOptions(source.getOptions()).withMetadata(source.getMetadata())
                                    .withOrdering(source.getOrdering()).withPlayMode(source.getPlayMode())
                                    .withTracks(urls, titles, descriptions, trackTypes).build();
                        }
                    }
                } else {
                    // There is no playlist to expand; broadcast failure to all recipients instead.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    // EXPANDED is committed and the current playlist replaced before the
                    // broadcast, so receivers see both.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Send expanded broadcast to all recipients.
                    if (expanded != null) {
                        Intent exp = new Intent();
                        exp.setAction(PLAYLIST_EXPANDED_ACTION);
                        exp.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        exp.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, expanded.getId());
                        sendBroadcast(exp);
                    }
                    if (saveAfterExpanding) {
                        // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
                        // with its own broadcast after the expanded one.
                        savePlaylist(expanded, intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA));
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist, as before any load or expand, ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA));
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    /**
     * This is called every time startService is called
     * - before onHandleIntent. A cancel request is acted on here at once.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as startService is called, so a cancel reaches the
        // task in progress instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            // Kill any load, expand or save task that may be now in progress.
            cancelled = true;
            if (storage != null) {
                storage.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, so onDestroy follows; cancelled is never cleared, so any
            // command this instance still handles sees it.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
