/*
 * Loads, expands and saves playlists in a queued background service: LOAD reads a playlist file
 * and checks how old it is, EXPAND rebuilds the current playlist with tracks from four
 * string-array resources, and SAVE writes the current playlist out. Jobs run one at a time through
 * onHandleIntent on the IntentService worker thread, while onStartCommand handles CANCEL on
 * arrival by flagging the live PlaylistFile or PlaylistExpander. The static currentPlaylist links
 * the jobs: LOAD and EXPAND replace it on success, and EXPAND and SAVE read it. setStatus keeps
 * the progress in a private preferences file that other components read through readStatus and its
 * wrappers, and results go out as broadcasts with CATEGORY_DEFAULT.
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

/**
 * onStartCommand and onDestroy run on the main thread and onHandleIntent on the worker thread, so
 * the fields they share are volatile.
 */
public class Audio99197_PlaylistManager extends IntentService {
    // intent constants
    static final String ACTION_LOAD =
            "dalneNia.bangladesh.Audio99197.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
            "dalneNia.bangladesh.Audio99197.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL =
            "dalneNia.bangladesh.Audio99197.PlaylistManager.action.CANCEL";
    static final String ACTION_SAVE =
            "dalneNia.bangladesh.Audio99197.PlaylistManager.action.SAVE";
    /**
     * Reply broadcast actions; ACTION_ERROR always carries EXTRA_STATUS plus a filename or
     * playlist id when known.
     */
    static final String ACTION_PLAYLIST_LOADED =
            "dalneNia.bangladesh.Audio99197.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
            "dalneNia.bangladesh.Audio99197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED =
            "dalneNia.bangladesh.Audio99197.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED =
            "dalneNia.bangladesh.Audio99197.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR =
            "dalneNia.bangladesh.Audio99197.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME =
            "dalneNia.bangladesh.PlaylistManager.extra.FILENAME";
    /**
     * A missing extra falls back to 86400000 ms (24 * 60 * 60 * 1000); 0 or a negative value
     * disables the age check.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID =
            "dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by EXPAND and honoured only after a successful build.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID =
            "dalneNia.bangladesh.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name, which PlaylistStatus.valueOf turns back into the constant.
     */
    static final String EXTRA_STATUS =
            "dalneNia.bangladesh.PlaylistManager.extra.STATUS";

    // default maximum age of a playlist file (one day)
    static final long MAX_PLAYLIST_FILE_AGE_MILLISECS = 86400000L;

    // preference file for saving status
    static final String PREFS_FILE = "dalneNia.bangladesh.Audio99197.PlaylistManager";
    // preference keys for saving the playlist status
    static final String PEF_STATUS = "STATUS";

    /**
     * Static, so the playlist is kept across service instances and is the input of EXPAND and
     * SAVE.
     */
    private static Playlist currentPlaylist;

    // whether the current playlist is being expanded, loaded or saved
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // a PlaylistFile instance that handles loading and saving of a playlist file
    // instances are created and maintained by loadPlaylist() and savePlaylist()
    private volatile PlaylistFile store;

    // An instance of PlaylistExpander that builds an expanded playlist from string array
    // resources. It can optionally be cancelled with an ACTION_CANCEL intent
    private volatile PlaylistExpander expander;

    // a flag to use when cancelling current load and expand operations
    // (set to true when an intent of type ACTION_CANCEL is received)
    private volatile boolean cancelled;

    // static methods for getting and setting the current playlist
    // and for finding out whether it is currently being expanded, loaded or saved

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        // Whatever is set here is what the next EXPAND expands and the next SAVE writes.
        Audio99197_PlaylistManager.currentPlaylist = playlist;
    }

    // get the current status as stored in shared prefs
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // UNKNOWN is returned until setStatus has written the key at least once.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PEF_STATUS)) {
            final String statusName =
                    sharedPreferences.getString(PEF_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored text must be a PlaylistStatus constant name, or valueOf throws
            // IllegalArgumentException; setStatus only stores status.name().
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }

        return playlistStatus;
    }

    // static wrapper methods for readStatus()
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts too, since expanding replaces currentPlaylist.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts too, since an expand can finish with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // object lifecycle methods

    public Audio99197_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio99197_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Loads still pending or running are marked cancelled, but a store is left alone while
        // status is SAVING.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // methods

    @Override // IntentService
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) { // loading from file
                // Stored first so isLoading reports true throughout the read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_FILE_AGE_MILLISECS);

                // Null or empty filenames end as ERROR_LOADING without touching the file system.
                if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any cancellation beats a loaded result; the expander may be a cancelled
                    // builder left by an earlier EXPAND, and cancelled stays set for the instance,
                    // so either marks this load CANCELLED_LOADING.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent bcIntent = new Intent();
                            bcIntent.setAction(ACTION_PLAYLIST_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a fresh, successful load replaces currentPlaylist.
                            currentPlaylist = playlist;
                            bcIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bcIntent);
                        }

                    } else { // playlist == null
                        final Intent bcIntent = new Intent();
                        bcIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent is NOT_FOUND, STALE or ERROR_LOADING, or LOADING if the
                        // store failed without an exception.
                        bcIntent.putExtra(EXTRA_STATUS, status.name());
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bcIntent);
                    }

                } else { // filename is null or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) { // expanding from a res values file
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the whole build works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    final String playlistId = inputPlaylist.getId();
                    // All four ids must name string-array resources; with the default 0,
                    // getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The test is only against the empty string: a null filename with the flag set
                    // still leads to savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    final Playlist outputPlaylist;

                    // Checked before any expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.getId());
                        // Returns at once, so no expander is built, no post-build check runs and
                        // CANCELLED_EXPANDING is the only broadcast.
                        return;

                    } else if (inputPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before the build so onStartCommand can cancel
                            // it mid-build.
                            expander = new PlaylistExpander(
                                    inputPlaylist.getId(), inputPlaylist.getName());
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Settings are copied from the input playlist; tracks come from
                                // the four resource arrays.
                                outputPlaylist =
                                        expander.setBuildMode(inputPlaylist.getBuildMode())
                                                .setPlayOrder(inputPlaylist.getPlayOrder())
                                                .setRepeatMode(inputPlaylist.getRepeatMode())
                                                .setOwner(inputPlaylist.getOwner())
                                                // expand playlist from string array resources
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                .build();

                            } else {
                                outputPlaylist = null;
                            }

                        } else { // final Resources resources = ...
                            outputPlaylist = null;
                        }

                    } else { // final Playlist inputPlaylist = ...
                        outputPlaylist = null;
                    }

                    // Cancellation during the build is reported even if build() returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (outputPlaylist != null) {
                        // The status goes to EXPANDED first; a following save moves it on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (outputPlaylist != null) {
                            final Intent bcIntent = new Intent();
                            bcIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later SAVE requests write this expanded playlist.
                            currentPlaylist = outputPlaylist;
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.getId());
                            sendBroadcast(bcIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(outputPlaylist, filename);
                        }

                    } else { // outputPlaylist == null
                        // Reached whenever the build yields null without the expander being
                        // cancelled.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else { // inputPlaylist == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no input playlist, the error carries no filename and no playlist id.
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) { // saving to a file
                // savePlaylist sets SAVING again and turns a null playlist or a null or empty
                // filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // onStartCommand() deals with ACTION_CANCEL before onHandleIntent() is called
            }
        }
    }

    // Handle ACTION_CANCEL intents immediately instead of waiting in the Intent queue
    @Override // IntentService
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread for every start request before the intent is queued, so a CANCEL
        // reaches the job already in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Only this line assigns the flag, so it remains true for this service instance.
            cancelled = true;
            if (store != null) {
                // The LOAD branch and loadPlaylist see this through store.isCancelled().
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service; onDestroy then cancels whatever store or expander is still
            // pending or running.
            stopSelf();
        }

        // The CANCEL intent is also queued by super, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // loadPlaylist() handles errors internally by setting the status variable
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        // Returned as null unless the file loads and passes the age check; status records why.
        Playlist playlist = null;
        // Each load gets its own store in the field, so a CANCEL hits the current read.
        store = new PlaylistFile();
        if (store != null) {
            try {
                // Sampled before the read, so the age is measured from the start of loading.
                final long currentTimeMillis = System.currentTimeMillis(); // for freshness check
                store.load(this, filename);
                // A store that is cancelled or failed without throwing leaves status at LOADING
                // and returns null.
                if (!store.isCancelled() && !store.isFailed()) {
                    // Example: with the default limit 86400000, a file stamped 100000000 ms
                    // earlier is STALE, and one stamped 60000 ms earlier is FRESH.
                    final long loadDurationMillis = currentTimeMillis - store.timestamp;
                    // A negative age (timestamp later than now) is treated as STALE as well.
                    if (maxAgeMillisecs > 0
                            && (loadDurationMillis < 0 || loadDurationMillis > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);

                    } else { // freshness ok
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            } catch (final FileNotFoundException fnfe) {
                // Caught ahead of IOException, its superclass, so a missing file reports
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // savePlaylist() handles errors internally by setting the status variable
    // and broadcasting error intents
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // Invalid input skips the write and reaches the ERROR_SAVING tail.
        if (playlist != null && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // onDestroy does not cancel this store while status is SAVING.
            store = new PlaylistFile(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent bcIntent = new Intent();
                    bcIntent.setAction(ACTION_PLAYLIST_SAVED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(bcIntent);
                    // Skips the error tail after a successful write.
                    return;

                } catch (final IOException ioe) {
                    // Falls through to the ERROR_SAVING tail.
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Shared by bad input and failed writes; the filename is echoed when not null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        // The field feeds this instance's broadcasts; the preferences copy is what readStatus sees
        // from elsewhere.
        this.status = status;
        final SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PEF_STATUS, status.name());
                // commit is synchronous, so the new status is on disk before setStatus returns.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Reads the status field for EXTRA_STATUS, so setStatus must come first.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        // create broadcast and put in current status
        final Intent bcIntent = new Intent();
        bcIntent.setAction(ACTION_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_STATUS, status.name());

        // if filename passed, include it in the broadcasted intent
        if (filename != null) {
            // Either extra may be absent, and receivers must cope with that.
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }

        // if playlistID passed, include it in the broadcasted intent
        if (playlistId != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // send error broadcast
        sendBroadcast(bcIntent);
    }
}
