/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as an implicit broadcast. LOAD reads a PlaylistFile, rejects it when it
 * is older than a maximum age, and installs the result as the static current playlist. EXPAND
 * builds a new playlist from that current one plus four string-array resources and can chain into
 * a save; SAVE writes the current playlist to a named file. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static status checks can read progress
 * from any context. CANCEL is handled at once in onStartCommand on the main thread, flagging the
 * service and the in-flight store or expander through volatile fields before stopping the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio50894_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_CANCEL = "dalneNia.bangladesh.Audio50894.PlaylistManager.action.CANCEL";
    /**
     * ACTION_CANCEL above is acted on in onStartCommand; these three are handled in
     * onHandleIntent.
     */
    private static final String ACTION_EXPAND = "dalneNia.bangladesh.Audio50894.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "dalneNia.bangladesh.Audio50894.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "dalneNia.bangladesh.Audio50894.PlaylistManager.action.SAVE";

    // Broadcasts
    private static final String BROADCAST_ERROR = "dalneNia.bangladesh.Audio50894.PlaylistManager.broadcast.ERROR";
    /**
     * Broadcasts go out as implicit intents with CATEGORY_DEFAULT, so receivers must register for
     * these exact action strings.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "dalneNia.bangladesh.Audio50894.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "dalneNia.bangladesh.Audio50894.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "dalneNia.bangladesh.Audio50894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "dalneNia.bangladesh.Audio50894.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Extras
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra keys leave out the Audio50894 segment that the action and broadcast strings carry.
     */
    private static final String EXTRA_FILENAME = "dalneNia.bangladesh.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "dalneNia.bangladesh.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "dalneNia.bangladesh.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it is shared by every instance and caller in the process; set after a successful
     * LOAD or EXPAND and read by EXPAND and SAVE as their source.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so it holds for the rest of this
     * instance's life; volatile because the worker thread reads it.
     */
    private volatile boolean cancelled;
    /**
     * The last expander an EXPAND created; it stays set after the build, so later LOAD requests
     * also look at its cancelled state.
     */
    private volatile PlaylistExpander expander;
    /**
     * broadcastError and the NOT_LOADED broadcast send this value's name, so setStatus must run
     * before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the PlaylistFile of the latest load or save; onStartCommand and onDestroy mark it
     * cancelled from the main thread.
     */
    private volatile PlaylistFile store;


    public Audio50894_PlaylistManager() {
        // The name labels the worker thread IntentService creates.
        super("Audio50894_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the data is fresh;
     * otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or left as it was when the
     * store reports cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new PlaylistFile();

        if (store != null) {
            try {
                // The clock is read before the load, so time spent reading the file does not add
                // to the computed age.
                long now = System.currentTimeMillis();

                store.load(this, filename);

                if (!(store.isCancelled() || store.isFailed())) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // age is 90000000, above the limit, so the status becomes STALE and null is
                    // returned.
                    long age = now - store.timestamp;

                    // A maxAgeMillis of zero or less turns the age check off; a negative age,
                    // meaning a timestamp after now, counts as stale.
                    if (maxAgeMillis > 0 &&
                            (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so catching it first is what lets
                // NOT_FOUND be reported instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the value setStatus last committed, so any context can check progress without binding;
     * the preferences name and the STATUS key must match setStatus, and UNKNOWN comes back when
     * nothing was written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        String status_name = "STATUS";
        SharedPreferences sp = null;
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;

        sp = context.getSharedPreferences(
                "dalneNia.bangladesh.Audio50894.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null && sp.contains(status_name)) {
            // setStatus stores the enum name, which valueOf turns back into the constant.
            ps = PlaylistStatus.valueOf(sp.getString(status_name, ps.name()));

        }

        return ps;
    }

    /**
     * Lets other classes install the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING; on success the
     * status becomes SAVED and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistFile(playlist);

            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent iSaved = new Intent();
                    iSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    iSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    iSaved.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(iSaved);

                    // Returning here skips the error path below, which every other outcome
                    // reaches, including an IOException from the write.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes the preference before returning, so a receiver of a broadcast sent
     * afterwards that calls readStatus sees this value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sp =
                getSharedPreferences("dalneNia.bangladesh.Audio50894.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();

            if (spe != null) {
                spe.putString("STATUS", newStatus.name());
                spe.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when not
     * null.
     */
    private void broadcastError(String filename, String newPlaylistId) {
        Intent iError = new Intent();
        iError.setAction(BROADCAST_ERROR);
        iError.addCategory(Intent.CATEGORY_DEFAULT);
        iError.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            iError.putExtra(EXTRA_FILENAME, filename);
        }

        if (newPlaylistId != null) {
            iError.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
        }

        sendBroadcast(iError);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING is reported as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If not actively saving playlist and not null -- try to cancel
        // store and expander tasks
        if (status != PlaylistStatus.SAVING && store != null) {
            // Only a pending or running store is marked, so a finished one keeps its final state.
            if (store.isPending() || store.isRunning()) {
                store.state = TaskState.CANCELLED;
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
        // Intents arrive here one at a time in arrival order; CANCEL intents also land here but
        // match no branch.
        if (intent != null) {
            final String action = intent.getAction();
            Intent iLoaded;
            Intent iExpanded;

            if (ACTION_LOAD.equals(action)) {
                // Setting LOADING first makes isLoading true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                Playlist savedPl = null;

                // A null or empty filename fails at once with ERROR_LOADING, without touching
                // storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    savedPl = loadPlaylist(filename, maxAge);

                    // Cancellation outranks the load result: even a fully read playlist is dropped
                    // when the flag is set or the store or last expander reports cancelled.
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (savedPl == null) {
                        // NOT_LOADED carries the status loadPlaylist left, such as STALE or
                        // NOT_FOUND, so receivers can tell the cause.
                        iLoaded = new Intent();
                        iLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        iLoaded.putExtra(EXTRA_STATUS, status.name());
                        iLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(iLoaded);
                    } else if (savedPl != null) {
                        iLoaded = new Intent();
                        iLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so receivers can
                        // fetch it through getCurrentPlaylist.
                        setCurrentPlaylist(savedPl);
                        iLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(iLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from the static current playlist, so it needs an earlier successful
                // LOAD or setCurrentPlaylist; with none it ends in ERROR_EXPANDING and a broadcast
                // with no id.
                Playlist expanded, source = getCurrentPlaylist();
                final String playlistId;

                String filename;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean savePlaylist = false;

                if (source != null) {
                    playlistId = source.getId();
                    // Each resource id is 0 when its extra is absent.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename also passes this test; if the save flag is set, savePlaylist
                    // then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        savePlaylist =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A CANCEL that arrived before this point skips the build and reports
                    // CANCELLED_EXPANDING with the source id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.getId());
                        expanded = null;
                    } else if (source != null) {
                        Resources res = getResources();
                        expanded = null;

                        if (res != null) {
                            // The new expander is stored in the field before building, so a CANCEL
                            // during the build can reach it.
                            expander = new PlaylistExpander(source.getId(), source.getName());

                            if (expander != null) {
                                String[] files =
                                        res.getStringArray(filesResId);
                                String[] titles =
                                        res.getStringArray(titlesResId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                // The expander gets the source's id and name, its build mode, play
                                // order, repeat mode and owner, and tracks from the four arrays.
                                expanded = expander.setBuildMode(source.getBuildMode()).
                                        setPlayOrder(source.getPlayOrder()).
                                        setRepeatMode(source.getRepeatMode()).
                                        setOwner(source.getOwner()).
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    } else {
                        expanded = null;
                    }

                    // A cancel that reached the expander wins over anything it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded != null) {
                            iExpanded = new Intent();
                            iExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            iExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // which carries its id.
                            setCurrentPlaylist(expanded);
                            iExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());
                            sendBroadcast(iExpanded);
                        }

                        // The save runs on this same thread after the EXPANDED broadcast, moving
                        // status to SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expanded, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on valid input, or ERROR_SAVING when the current
                // playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL acts at once instead of waiting
     * behind queued work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (store != null) {
                    // Writing the state field directly marks the store cancelled; the LOAD path
                    // sees it through isCancelled.
                    store.state = TaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any store or expander
                // still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent matches no action for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
