/*
 * An IntentService that runs three jobs on its worker thread, chosen by the incoming Intent's
 * action: loading a playlist file, expanding the current playlist with track arrays read from
 * string-array resources, and saving a playlist to a file. Results pass between jobs through the
 * static loadedPlaylist: LOAD and EXPAND set it, while EXPAND and SAVE read it, so those two fail
 * until a LOAD or EXPAND has stored one. Each step's status is kept in a field and also written to
 * shared preferences, so the static isLoading, isExpanding and isSaving helpers can query it from
 * another component. Outcomes are reported only by broadcasts. CANCEL is handled in onStartCommand
 * on the main thread while a job may be running, which is why the shared fields are volatile.
 */
package dalneNia.bangladesh.playback;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves Playlists
 */
public class Audio99201_PlaylistManager extends IntentService {

    /**
     * Flag indicating whether to cancel or not, operations in progress
     * (PlaylistStore & PlaylistExpander)
     */
    private volatile boolean cancelled;

    /**
     * Reference to a PlaylistExpander
     */
    private volatile PlaylistExpander expander;

    /**
     * The loaded or parsed PlayList
     */
    private static Playlist loadedPlaylist;

    /**
     * Reference to a PlaylistStore (used for loading or saving
     * purposes)
     */
    private volatile PlaylistFile store;

    /**
     * Kept in memory as well as in preferences because broadcastError and onDestroy read this
     * field directly; it starts as UNKNOWN until the first job sets it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio99201_PlaylistManager() {
        super("Audio99201_PlaylistManager");
    }

    /**
     * The loaded or parsed PlayList
     * 
     * @return the loaded or parsed PlayList
     */
    static Playlist getLoadedPlaylist() {
        // Static, so every instance of the service in the process shares it; null until a LOAD or
        // EXPAND succeeds.
        return loadedPlaylist;
    }

    /**
     * Returns null, leaving the reason in status, for a missing file (NOT_FOUND), a stale file
     * (STALE) or an IOException (ERROR_LOADING); if the store reports itself cancelled or failed
     * without throwing, status is left as LOADING.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMilliSecs) {

        Playlist playlist = null;

        // Load the playlist from the given file
        store = new PlaylistFile();
        if ((store != null)) {
            try {
                // Captured before the load so a slow read does not add to the measured age.
                final long currentTimeMillis = System.currentTimeMillis();

                store.load(this, filename);

                /** Check that loading was neither cancelled nor failed */
                if (!(store.isCancelled() || store.isFailed())) {

                    // Determine whether the stored playlist is too old,
                    // unless no maximum age is configured
                    long playlistAgeMillis = currentTimeMillis - store.timestamp;

                    // A zero or negative maximum age turns the check off; a negative age (stored
                    // timestamp later than now) counts as stale. Example: timestamp 1000, now
                    // 5000, age 4000 is fresh under the one-day default, but with a maximum of
                    // 3000 the status becomes STALE and null is returned.
                    if (maxAgeMilliSecs <= 0
                            || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMilliSecs)) {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }

                }

            } catch (final FileNotFoundException fnfe) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted in the Shared Prefs
     * 
     * @param contextWrapper
     * @return the persisted status, or UNKNOWN if none was stored
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // The preferences file name and the STATUS key must match those used in setStatus. Enum
        // valueOf throws IllegalArgumentException if the stored text is not a constant name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper
                .getSharedPreferences("dalneNia.bangladesh.Audio99201.PlaylistManager", MODE_PRIVATE);
        if (null != preferences && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;

    }

    /**
     * The loaded or parsed PlayList
     * 
     * @param loadedPlaylist
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        // Replaces the playlist seen by all instances and by any caller of getLoadedPlaylist.
        Audio99201_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. On success it broadcasts PLAYLIST_SAVED with the
     * filename and returns early, so the error path below runs only on failure.
     */
    private void savePlaylist(final Playlist playlistToSave,
            final String filename) {

        if ((playlistToSave != null) && (filename != null)
                && (!"".equals(filename))) {

            // onDestroy checks for SAVING so that a write in progress is not marked cancelled.
            setStatus(PlaylistStatus.SAVING);

            store = new PlaylistFile(playlistToSave);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction("dalneNia.bangladesh.Audio99201.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    return;

                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // Reach here only on error/exception
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current state/status and saves it to Shared Prefs
     * 
     * @param status
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is updated first so that a broadcastError right after this call reports the
        // new status. commit writes synchronously, so a readStatus that follows sees the value.
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(
                "dalneNia.bangladesh.Audio99201.PlaylistManager", MODE_PRIVATE);
        if (null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the status before calling.
     * Filename and playlist ID extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("dalneNia.bangladesh.Audio99201.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // Only an exact EXPANDING status counts.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading as well as saving, so during an expand both this and
        // isSaving return true.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // Also true while expanding, even when no save will follow.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A running save is left to finish, while a pending or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && store != null) {
            if (store.isPending() || store.isRunning()) {
                store.state = TaskState.CANCELLED;
            }
        }

        // Stops an expand that is still queued or in progress when the service goes away.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread one Intent at a time, so LOAD, EXPAND and SAVE never overlap
        // within one instance.
        if (intent != null) {
            final String action = intent.getAction();

            // Determine what action was requested from this
            // service
            // and kick off the needed processing/loading
            if ("dalneNia.bangladesh.Audio99201.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                        .getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME");
                // With no max-age extra, a stored playlist older than one day is treated as stale.
                final long maxAgeMillis = intent.getLongExtra(
                        "dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                // A null or empty filename is reported as ERROR_LOADING without touching storage.
                if ((filename != null) && !"".equals(filename)) {

                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Determine whether to notify any successful broadcast
                    // receiver
                    if (cancelled || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // A cancel wins over a successful result, so a playlist read just before
                        // CANCEL arrived is discarded. An expander left over from an earlier
                        // EXPAND in this instance that was cancelled also lands here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {

                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("dalneNia.bangladesh.Audio99201.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call getLoadedPlaylist
                            // see the new playlist.
                            setLoadedPlaylist(playlist);
                            loadedIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The STATUS extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
                        // apart, or see LOADING when the store failed without throwing.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent
                                .setAction("dalneNia.bangladesh.Audio99201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent
                                .putExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent
                                .putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("dalneNia.bangladesh.Audio99201.PlaylistManager.action.EXPAND".equals(action)) {

                // Expanding needs a playlist already stored by an earlier LOAD or EXPAND.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist basePlaylist;
                Playlist expandedPlaylist = null;

                // Initialise variables needed
                basePlaylist = getLoadedPlaylist();
                if (basePlaylist != null) {

                    // Each ID should name a string-array resource; 0 is the default when the extra
                    // is missing, and getStringArray throws Resources.NotFoundException for an ID
                    // it cannot find.
                    final int filesResId = intent.getIntExtra(
                            "dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent
                            .getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set the save
                    // is still attempted and savePlaylist reports ERROR_SAVING. For example,
                    // filename null plus flag true leads to an EXPANDED broadcast followed by an
                    // error broadcast.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(
                                    "dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == true);

                    // A cancel received before this point stops the expand before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.getId());
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // Create the expander and build the expanded
                            // Playlist from the base one
                            expander = new PlaylistExpander(
                                    basePlaylist.getId(), basePlaylist.getName());
                            // The new playlist keeps the base ID and name from the constructor,
                            // copies build mode, play order, repeat mode and owner, and takes its
                            // tracks from the four resource arrays in the order files, titles,
                            // descriptions, types.
                            if (expander != null) {

                                // Read the track arrays from the resources
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // Do processing
                                expandedPlaylist = expander
                                        .setBuildMode(basePlaylist.getBuildMode())
                                        .setPlayOrder(basePlaylist.getPlayOrder())
                                        .setRepeatMode(basePlaylist.getRepeatMode())
                                        .setOwner(basePlaylist.getOwner())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Check if cancelled
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancellation before expanding has already been reported above
                    } else if (expander != null && expander.isCancelled()) {
                        // The expander was cancelled while building, for example by a CANCEL
                        // handled on the main thread.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.getId());
                    } else if (expandedPlaylist != null) {

                        // Set before the broadcast and any save; a save that follows then moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify any interested broadcast receiver
                        // of the completed Playlist
                        if (expandedPlaylist != null) {
                            final Intent intentExpanded = new Intent();
                            intentExpanded
                                    .setAction("dalneNia.bangladesh.Audio99201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentExpanded
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the base playlist so that a later SAVE without a new LOAD
                            // writes the expanded version.
                            Audio99201_PlaylistManager
                                    .setLoadedPlaylist(expandedPlaylist);
                            intentExpanded.putExtra(
                                    "dalneNia.bangladesh.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.getId());
                            sendBroadcast(intentExpanded);
                        }
                        // Determine whether to save the playlist to
                        // storage
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when build returned null or getResources gave null, leaving no
                        // expanded playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylist.getId());
                    }
                } else {
                    // No playlist has been loaded or expanded yet, so there is no ID to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("dalneNia.bangladesh.Audio99201.PlaylistManager.action.SAVE".equals(action)) {

                // Saves whatever playlist LOAD or EXPAND last stored; savePlaylist sets SAVING
                // again and validates both inputs.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlistToSave = getLoadedPlaylist();
                final String filename = intent
                        .getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME");

                savePlaylist(playlistToSave, filename);

            } else if ("dalneNia.bangladesh.Audio99201.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // Runs on the main thread, so it can signal a job that is busy in onHandleIntent. The flag
        // is never reset, so later LOAD or EXPAND intents handled by this instance report
        // cancellation.
        if (intent != null
                && "dalneNia.bangladesh.Audio99201.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Indicate cancelled state first of all
            cancelled = true;

            if (store != null) {
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stops the service, which leads to onDestroy cancelling any pending or running store
            // or expander.
            stopSelf();
        }
        // The super call still queues the CANCEL intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
