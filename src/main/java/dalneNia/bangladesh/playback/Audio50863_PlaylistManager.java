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
 * <code>Audio50863_PlaylistManager</code> is a service used for background management of playlists.
 * It loads, expands and saves the current playlist, stores its status in the {@code SharedPreferences}
 * and reports the results of each operation by broadcast.
 * 
 * @see dalneNia.bangladesh.playback.Playlist
 */
public class Audio50863_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by callers of the static accessors. It is replaced only by a
     * successful load or expand, or by setCurrentPlaylist, so a failed operation leaves the
     * previous playlist in place.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the value last written by setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // the current status of the playlist operation that the service is handling
    private volatile PlaylistFile playlistFile; // handler for playlist file management (specifically for loading and saving Playlist objects)
    private volatile PlaylistExpander expander; // handler for expanding the current playlist
    /**
     * The volatile fields are written by onStartCommand on the main thread and read by
     * onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled; // indicates to the service if the playlist operation it's working on has been cancelled.
    

    public Audio50863_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio50863_PlaylistManager");
    }
    
    /**
     * Return the current <code>Playlist</code>. The playlist manager maintains a single playlist that can be accessed by an application's activities and background services.
     * 
     * @return currentPlaylist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    
    /**
     * <p>Loads the playlist from the file system.</p>
     * 
     * <p>The <code>PlaylistStatus</code> will be updated after calling this method.</p>
     * 
     * @param filename the name of the playlist file to load.
     * @param maxAgeMillis the maximum allowable age of the playlist data in milliseconds; a value of 0 or less allows any age.
     * 
     * @return the playlist object, or null if no playlist could be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist result = null; 
        playlistFile = new PlaylistFile();
        
        if (playlistFile != null)
        {
            try
            {
                // The time is taken before reading, so the age is measured from the start of the
                // read, not its end.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename); // reads the data in the playlist file
                
                // only convert the data to a playlist object if reading was neither cancelled nor interrupted
                if (playlistFile.isCancelled() == false && playlistFile.isFailed() == false)
                {
                    // Example: with the default limit of 86,400,000 ms, a file stamped 90,000,000
                    // ms before now is STALE. A negative age, from a timestamp later than now, is
                    // also STALE. A limit of 0 or less skips both tests.
                    final long playlistAge = now - playlistFile.timestamp;
    
                    // if the loaded playlist is older than the allowable age, then don't use it
                    if (maxAgeMillis > 0 &&  (playlistAge < 0 || playlistAge > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch(FileNotFoundException fnf)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING. If reading is cancelled or
                // interrupted without an exception, no status is set here and LOADING stays
                // stored.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    
    /**
     * Returns the current <code>PlaylistStatus</code> by retrieving it from the {@code SharedPreferences} where it is stored.
     * 
     * @param context the {@code ContextWrapper} in which the service is running.
     */
    static PlaylistStatus loadStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences("dalneNia.bangladesh.Audio50863.PlaylistManager", Context.MODE_PRIVATE);
        
        // Without a stored key the result stays UNKNOWN.
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
        {
            final String storedPlaylistStatus = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(storedPlaylistStatus);
        }
        
        return result;
    }

    
    /**
     * Allows a static method to set the application's current playlist instance.
     * 
     * @param playlist the <code>Playlist</code> to set to current.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * <p>Saves the <code>Playlist</code> to the file system.</p>
     * 
     * <p>A <code>PLAYLIST_SAVED</code> broadcast will be sent if the playlist was saved; otherwise an error broadcast is sent.</p>
     * 
     * @param playlist the playlist to save to the file system.
     * @param filename the name of the target file.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null or empty filename, or a null playlist, skips the write and goes straight to the
        // error path below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
    
            if (playlistFile == null)
            {
                return;
            }

            try
            {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent result = new Intent();
                result.setAction("dalneNia.bangladesh.Audio50863.PlaylistManager.broadcast.PLAYLIST_SAVED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // The action names carry this class's prefix, but the extra keys are shared, so
                // receivers read the same keys from either manager.
                result.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", filename);
    
                sendBroadcast(result);
                return;
            }
            catch(IOException ioe)
            {
                // A failed write falls through to the error path; only a successful write returns
                // early.
                ioe.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    
    /**
     * Stores the current playlist operation status in the {@code SharedPreferences} for the application.
     * 
     * @param newStatus the current status of the <code>PlaylistManager</code>
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        // Must match the preferences name in loadStatus, or the static status queries will only
        // ever see UNKNOWN.
        final SharedPreferences sharedPrefs = getSharedPreferences("dalneNia.bangladesh.Audio50863.PlaylistManager", Context.MODE_PRIVATE);
        
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the stored status is in place before the caller
                // sends its broadcast, and a receiver calling loadStatus sees the new value.
                editor.commit();
            }
        }
    }

    
    /**
     * Broadcasts an error if a playlist operation fails (after a {@code PlaylistStatus} error status has been set).
     * 
     * @param filename the name of the file being processed by a load or a save operation.
     * @param errorPlaylistId the ID of the playlist being processed.
     * 
     * @see #setStatus(PlaylistStatus)
     */
    private void broadcastError(final String filename, final String errorPlaylistId)
    {
        // FILENAME and PLAYLIST_ID are added only when not null, so receivers must treat both as
        // optional.
        Intent result = new Intent();
        result.setAction("dalneNia.bangladesh.Audio50863.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers must call setStatus with the error status first.
        result.putExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null)
        {
            result.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (errorPlaylistId != null)
        {
            result.putExtra("dalneNia.bangladesh.PlaylistManager.extra.PLAYLIST_ID", errorPlaylistId);
        }
        
        sendBroadcast(result);
    }

    
    /**
     * Returns <code>true</code> if the playlist manager is in the process of expanding a {@code Playlist} object; <code>false</code> otherwise.
     * 
     * @param context the {@code ContextWrapper} in which the service is running.
     * @return <code>true</code> if the playlist manager is expanding a <code>Playlist</code>; <code>false</code> otherwise.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        // Reads the stored status, so this works from any component even when the service is not
        // running; it reports the last status written.
        PlaylistStatus currentStatus = loadStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    
    /**
     * Returns <code>true</code> if the playlist manager is in the process of loading or expanding a {@code Playlist} object; <code>false</code> otherwise.
     * 
     * @param context the {@code ContextWrapper} in which the service is running.
     * @return <code>true</code> if the playlist manager is loading or expanding a <code>Playlist</code>; <code>false</code> otherwise.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus currentStatus = loadStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    
    /**
     * Returns <code>true</code> if the playlist manager is in the process of saving or expanding a {@code Playlist} object; <code>false</code> otherwise.
     * 
     * @param context the {@code ContextWrapper} in which the service is running.
     * @return <code>true</code> if the playlist manager is saving or expanding a <code>Playlist</code>; <code>false</code> otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus currentStatus = loadStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    @Override
    public void onDestroy()
    {
        // cancel loading the playlist file, or expanding the playlist, unless the service is saving
        if (status != PlaylistStatus.SAVING)
        {
            // A file task is marked cancelled only while pending or running, and not while SAVING,
            // so a save in progress is not marked cancelled.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            {
                // mark the file task as cancelled
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            // The expander is cancelled whatever the status, including during the save that
            // follows an expand.
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The intent is null when the service is restarted after its process was killed; then
        // nothing is done.
        if (intent != null)
        {
            final String action = intent.getAction();
            
            // first handle the four actions that can be used in the Intent to start this service
            if ("dalneNia.bangladesh.Audio50863.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole
                // operation, including a rejected filename.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME");
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; a value of 0 or
                // less accepts a file of any age.
                long allowableAge = intent.getLongExtra("dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // a day
                
                // ensure that we have a filename rather than a blank string
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, allowableAge);
                    
                    // Cancellation is checked before the result, so a cancel arriving during the
                    // read reports CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // post a new result intent in order to notify the main program logic that the loading is completed
                            Intent result = new Intent();
                            result.setAction("dalneNia.bangladesh.Audio50863.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The static playlist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            result.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(result);
                        }
                    }
                    else
                    {
                        // post result intent in order to notify the main program logic that no playlist loaded
                        Intent result = new Intent();
                        result.setAction("dalneNia.bangladesh.Audio50863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the read stopped without an exception.
                        result.putExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS", status.name());
                        result.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(result);
                    }
                }
            }
            else if ("dalneNia.bangladesh.Audio50863.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPANDING is stored first so isExpanding and the combined queries report true
                // for the whole request, including a missing playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    Playlist expandedPlaylist = null;
                    // Taken before expanding so error broadcasts carry the ID of the playlist the
                    // expand started from.
                    final String playlistId = playlist.getId();
                    
                    // A missing extra leaves the ID at 0, which names no resource, so
                    // getStringArray below throws Resources.NotFoundException.
                    final int filenamesResId = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID", 0); // string array resource ID from the Intent
                    final int titlesResId = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID", 0); // string array resource ID from the Intent
                    final int descriptionsResId = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); // string array resource ID from the Intent
                    final int typesResId = intent.getIntExtra("dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); // string array resource ID from the Intent
                    final String xmlPlaylistFile = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME");
                    // A missing filename passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(xmlPlaylistFile) && intent.getBooleanExtra("dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // if the operation has been cancelled before we've reached this point, then explicitly set a cancellation message
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    }
                    else if (playlist != null)
                    {
                        // try to get the local resources object for the service
                        Resources res = getResources();
                        
                        if (res != null)
                        {
                            // initialise the playlist expander object that will be used to build the expanded playlist
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            
                            if (expander != null)
                            {
                                final String[] files = res.getStringArray(filenamesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(typesResId);
                                
                                expandedPlaylist = expander
                                .setBuildMode(playlist.getBuildMode())
                                .setPlayOrder(playlist.getPlayOrder())
                                .setRepeatMode(playlist.getRepeatMode())
                                .setOwner(playlist.getOwner())
                                .addTracks(files, titles, descriptions, types) // expand the playlist using the arrays stored in the resources
                                .build();
                            }
                        }
                    }

                    // if the task has been cancelled during the running of the above code, then explicitly set a cancellation message
                    if (expander != null && expander.isCancelled())
                    {
                        // Checked first, so a cancel during the expand reports CANCELLED_EXPANDING
                        // even when build returned a playlist; that playlist is discarded and
                        // currentPlaylist is not changed.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        // if we've successfully expanded the playlist, then set it to be the current playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        playlist = expandedPlaylist;
                
                        if (playlist != null)
                        {
                            // signal that the service has completed the expand process
                            Intent result = new Intent();
                            result.setAction("dalneNia.bangladesh.Audio50863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so receivers of PLAYLIST_EXPANDED get
                            // the expanded playlist from getCurrentPlaylist.
                            currentPlaylist = playlist;
                            result.putExtra("dalneNia.bangladesh.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(result);
                        }
                        
                        // next, if required, save the playlist to the file system
                        if (saveAfterExpand)
                        {
                            // The save changes the stored status to SAVING and then SAVED or
                            // ERROR_SAVING, so after a save the stored status is no longer
                            // EXPANDED.
                            savePlaylist(playlist, xmlPlaylistFile);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is no ID to report, so the error broadcast
                    // carries neither FILENAME nor PLAYLIST_ID.
                    broadcastError(null, null);
                }
            }
            else if ("dalneNia.bangladesh.Audio50863.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is stored before the argument checks in savePlaylist, so
                // isSavingOrExpanding is true from the start of the request.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            // leave the cancellation action to the onStartCommand(...) method
            else if ("dalneNia.bangladesh.Audio50863.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancel is handled by the onStartCommand(...) method
            }
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // handle the cancel action (the only one which doesn't require additional parameters in the Intent object) here:
        if (intent != null)
        {
            // Cancel is handled here because onStartCommand runs on the main thread as each intent
            // arrives, while onHandleIntent takes queued intents one at a time and would only see
            // CANCEL after the current operation finished.
            if ("dalneNia.bangladesh.Audio50863.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                // The worker checks this flag before starting an expand and after a load.
                cancelled = true;
                
                if (playlistFile != null)
                {
                    playlistFile.state = TaskState.CANCELLED;
                }
                
                if (expander != null)
                {
                    expander.cancel();
                }
                
                // Stopping the service leads to onDestroy, which again cancels any pending or
                // running file task and expander.
                stopSelf();
            }
        }
        // Calling super still queues the CANCEL intent for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
