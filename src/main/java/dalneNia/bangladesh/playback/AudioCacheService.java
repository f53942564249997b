/*
 * Keeps the app's in-memory audio cache and exposes it through the PlaylistLoader methods, most of
 * which forward to the cache map and fall back to fixed defaults once the map is gone. Downloads,
 * deletions, and saves or loads of the whole map are handed to other services or to a background
 * task. Their outcomes come back as broadcasts to three receivers registered in onCreate, which
 * update the shared saving, loading and file-name fields and rebroadcast under this service's own
 * action names. select chains the two file operations: it saves the current map first and loads
 * the new file once that save has ended.
 */
package dalneNia.bangladesh.playback;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * 
 * Service that owns the audio cache.
 * 
 * Downloads are handed to FileDownloader, and the cache is saved
 * and loaded through AudioCacheSaver and AudioCacheLoader.
 * 
 * AudioCacheService listens for broadcasts from these services
 * and reports cache events through its own broadcasts.
 *
 */
public class AudioCacheService extends Service implements PlaylistLoader {
	
	// In-memory cache
	PlaylistLoader cache = new AudioCacheMap();
	
	// Receivers for the helper services' broadcasts
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	
	private final Handler handler = new Handler();
	
	/**
	 * Set while a save or load is in flight. The receivers clear them when the matching result
	 * broadcast arrives, and onCreate and onDestroy reset them.
	 */
	boolean saving, loading;
	
	// Currently loaded cache file, the files being loaded and saved,
	// and the file to load once the current save has finished
	String loadedFileName = "", loadingFileName, savingFileName;
	/**
	 * Empty means nothing is waiting. select sets it, and the saver receiver consumes it after the
	 * save ends; loadCache and the loader receiver clear it once that file is being loaded or has
	 * loaded.
	 */
	String pendingFileName = "";
	
	/**
	 * Stored by setListener only; the cache map's own listener is set separately in onCreate and
	 * by the loader receiver.
	 */
	CacheListener listener;  
	
	public AudioCacheService() {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}
	
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener; 
	}
	
	@Override
	public final CacheItem getItem(String uriPath) {
		// cache is null after onDestroy. From then on, every getter here returns a fixed default:
		// an empty item, NONE, false, -1 or an empty string.
		return cache != null 
				? cache.getItem(uriPath) : CacheItem.empty();
	}
	
	@Override
	public final CacheState getStatus(String uriPath) {
		return cache != null 
				? cache.getStatus(uriPath) : CacheState.NONE;
	}
	
	@Override
	public final boolean contains(String uriPath) {
		return cache != null 
				? cache.contains(uriPath) : false;
	}
	
	@Override
	public final int getProgress(String uriPath) {
		return cache != null 
				? cache.getProgress(uriPath) : -1;
	}

	@Override
	public final String getTitle(String uri) {
		return cache != null 
				? cache.getTitle(uri) : "";
	}

	@Override 
	public final String getFilePath(String uri) {
		return cache != null 
				? cache.getFilePath(uri) : "";
	}
	
	@Override
	public final String getTargetPath(String uri) {
		return cache != null 
				? cache.getTargetPath(uri) : "";
	}
	
	@Override
	public final String getCacheFolder() {
		return cache != null 
				? cache.getCacheFolder() : "";
	}

	@Override
	public final boolean isCached(String uri) {
		return cache != null 
				? cache.isCached(uri) : false;
	}

	@Override
	public final void setStatus(String uri, CacheState status) {
		// Setters do nothing when cache is null, so calls made after onDestroy are dropped.
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	@Override
	public final void setCached(String uri, boolean cached) {
		if (cache != null) {
			cache.setCached(uri, cached);
		}
	}

	/**
	 * Starts downloading a URI into the cache, or reports it as
	 * already cached when the file is on disk and no overwrite
	 * is requested.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite,
			boolean autoplay) {
		// If the fromUri is already on-disc, and if OVERWRITE is not
		// requested, mark the specified URI as ready, and send an
		// ALREADY_IN_CACHE broadcast.
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// Example: the URI is already cached, overwrite is false and the file is present, so
			// the item becomes READY, ALREADY_IN_CACHE is sent and the method returns true. If the
			// cached file has been removed from disk, control falls through to a fresh download.
			if (!overwrite && cache.isCached(fromUri)) {
				String toPath = cache.getFilePath(fromUri);
				File file = new File(toPath);
				if (file.exists()) {
					cache.setStatus(fromUri, CacheState.READY);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ALREADY_IN_CACHE); 
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FROM_URI, fromUri);
					broadcast.putExtra(EXTRA_TO_PATH, toPath);
					// Don't lose AUTOPLAY state!
					broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
					sendBroadcast(broadcast); 
					return true;
				}
			} // Else assume file isn't already on-disc
			// With no network, the item's status is left unchanged and the method returns false,
			// the same as for a null cache or an empty URI.
			if (NetworkState.isAvailable()) {
				cache.setStatus(fromUri, CacheState.QUEUED);
				
				// Assume directory doesn't yet exist
				File dir = new File(cache.getCacheFolder());
				// mkdirs also creates any missing parent folders, and leaves an existing folder as
				// it is.
				dir.mkdirs();
				String toPath = cache.getTargetPath(fromUri);
				// The computed target is stored on the item before the downloader intent reads the
				// item's file path.
				cache.setTargetPath(fromUri, toPath);
				
				// Start file downloader service to handle file
				// transfer down to disk
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The downloader always receives false here. The overwrite argument only decides
				// whether the already-cached shortcut above is taken.
				intent.putExtra(EXTRA_OVERWRITE, false);
				
				// HTML responses are rejected
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);  
				
				startService(intent);
				// True only means the download was handed to FileDownloader; progress and the
				// outcome arrive later through the downloader receiver.
				return true;
			}
		}
		return false;
	}
	
	public final void cancelDownload(String uriPath)
	{
		if (cache != null && uriPath != null 
				&& uriPath.length() > 0) {
			// This only cancels downloads in progress, not queued ones
			CacheState status = cache.getStatus(uriPath);
			if (status != CacheState.QUEUED) { 
				// Only a DOWNLOADING item gets a CANCEL. Items in any other status, including
				// QUEUED, are left alone, and the status changes later when the downloader reports
				// CANCELLED.
				if (status == CacheState.DOWNLOADING) {
					// Send a CANCEL action to the FileDownloader service
					String action = "dalneNia.bangladesh.FileDownloader.action.CANCEL";
					Intent cancelIntent = new Intent(action, null, 
							getApplicationContext(), FileDownloader.class);  
					cancelIntent.putExtra(EXTRA_FROM_URI, uriPath);
					startService(cancelIntent);
				}
			}
		}
	}
	
	public final boolean deleteItem(String uriPath)
	{
		boolean deletionSuccessful = false;
		// Deletion is local, so it needs no network.
		if (cache != null && uriPath != null 
				&& uriPath.length() > 0
				&& cache.isCached(uriPath)) {
			// The result is true for any cached item, even one with no file path, whatever the
			// background deletion later does; the outcome of an actual deletion is handed to
			// DeleteCompleteCallback.
			deletionSuccessful = true;
			String toPath = cache.getFilePath(uriPath);
			if (toPath != null && toPath.length() > 0) {
				File file = new File(toPath);
				if (file.exists()) {
					// Delete in the background; the callback reports the result
					new DeleteFileTask(new DeleteCompleteCallback(this, uriPath, toPath))
							.execute(new String[]{toPath});
				} else {
					// If the file is already gone, the item is marked uncached and READY at once,
					// with no broadcast.
					cache.setCached(uriPath, false);
					cache.setStatus(uriPath, CacheState.READY);
				}
			}
		}
		return deletionSuccessful;
	}

	@Override
	public final void setProgress(String uriPath, int progress) {
		if (cache != null) {
			cache.setProgress(uriPath, progress);
		}
	}

	@Override
	public final void setItemStatusAt(String uri, int position, 
			CacheState status) {
		if (cache != null) {
			cache.setItemStatusAt(uri, position, status);
		}
	}

	@Override
	public final void setTargetPath(String uriPath, String targetPath) {
		if (cache != null) {
			cache.setTargetPath(uriPath, targetPath);
		}
	}

	// Other names the screens and their cache tasks call the members above by
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay) { return startDownload(fromUri, overwrite, autoplay); }
	/**
	 * download and enqueue behave identically: both start the transfer at once through
	 * startDownload.
	 */
	public final boolean enqueue(String fromUri, boolean overwrite, boolean autoplay) { return startDownload(fromUri, overwrite, autoplay); }
	public final boolean delete(String uriPath) { return deleteItem(uriPath); }
	public final CacheItem get(String uriPath) { return getItem(uriPath); }
	public final CacheState getState(String uriPath) { return getStatus(uriPath); }
	public final void setState(String uri, CacheState status) { setStatus(uri, status); }
	public final void setArchived(String uri, boolean cached) { setCached(uri, cached); }
	public final void setMarked(String uri, boolean cached) { setCached(uri, cached); }
	public final String getCachePath(String uri) { return getFilePath(uri); }
	public final String getCacheFilePath(String uri) { return getFilePath(uri); }
	public final String getCachedFilePath(String uri) { return getFilePath(uri); }
	public final int getResumePosition(String uriPath) { return getProgress(uriPath); }
	public final void setResumePosition(String uriPath, int progress) { setProgress(uriPath, progress); }
	public final void savePosition(String uriPath, int progress) { setProgress(uriPath, progress); }
	public final void resetProgress(String uriPath, int progress) { setProgress(uriPath, progress); }
	public final void resetTrack(String uriPath, int progress) { setProgress(uriPath, progress); }
	public final void removeTrack(String uriPath, int progress) { setProgress(uriPath, progress); }
	public final void setTrackStatus(String uriPath, int progress) { setProgress(uriPath, progress); }

	/**
	 * Saves the cache to a file through the AudioCacheSaver service.
	 */
    final void saveCache(String fileName) {
    	// Ignore if the cache is already being saved to this file
    	if (fileName != null && fileName.length() > 0) {
    		// A save to the name already being saved is skipped. A save to another name starts
    		// anyway and replaces savingFileName, so the saver receiver then acts only on the
    		// newer save's result.
    		if (cache != null && !fileName.equals(savingFileName)) {
	    		// Save service to serialize In-memory cache to flash memory
	        	Intent saveIntent = 
	        			new Intent(this, AudioCacheSaver.class);
	        	// The whole map travels in the intent as a parcelable, so this cast requires cache
	        	// to be an AudioCacheMap.
	        	saveIntent.putExtra(EXTRA_AUDIO_CACHE, 
	        			(AudioCacheMap)cache);
	        	saveIntent.putExtra(EXTRA_FILENAME, 
	        			fileName);
	        	// The flags are set before startService so the saver receiver can match the result
	        	// broadcast against savingFileName.
	        	saving = true;
	        	savingFileName = fileName;
	        	startService(saveIntent);
    		}
    	}
    }
    
	final void loadCache(String fileName) {
		// Ignore if the cache is already being loaded 
		if (fileName != null && fileName.length() > 0) {
			// A second request for the file already loading is ignored until the loader receiver
			// clears loadingFileName.
			if (cache != null && !fileName.equals(loadingFileName)) {
	    		// Start loader service to read in the cache file
	        	Intent loaderIntent = 
	        			new Intent(this, AudioCacheLoader.class);
	        	loaderIntent.putExtra(EXTRA_FILENAME, 
	        			fileName);
	        	loading = true;
	        	loadingFileName = fileName;
	        	// The current cache stays in use until the loader receiver swaps in the loaded
	        	// map.
	        	startService(loaderIntent);
	        	
	        	// If we've loaded the pending file, no longer pending
	        	if (fileName.equals(pendingFileName)) {
	        		pendingFileName = "";
	        	}
			}
    	}
	}
	
	public final void select(String newFileName) {
		// Save the current cache before loading another one
		if (newFileName != null && newFileName.length() > 0) {
			// Example: with nothing loaded, select("b.dat") loads it directly. With "a.dat"
			// loaded, select("b.dat") records b as pending and saves a, and the saver receiver
			// loads b once that save is saved, cancelled or fails. Selecting "a.dat" again only
			// drops any pending file.
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(newFileName);
			} else if (!newFileName.equals(loadedFileName)) {
				// Load the new file once the current cache
				// has been saved out to its current file
				pendingFileName = newFileName;
				saveCache(loadedFileName);
			} else { 
				pendingFileName = "";
			}
    	}
    }
	
	/**
	 * Action names for this service's own outgoing broadcasts; the helpers below send each with
	 * CATEGORY_DEFAULT.
	 */
	final static String BROADCAST_DOWNLOADING = 
		"dalneNia.bangladesh.AudioCache.broadcast.DOWNLOADING",
		BROADCAST_DOWNLOADED = 
			"dalneNia.bangladesh.AudioCache.broadcast.DOWNLOADED",
		BROADCAST_DELETED = 
				"dalneNia.bangladesh.AudioCache.broadcast.DELETED",
		BROADCAST_ALREADY_IN_CACHE = 
			"dalneNia.bangladesh.AudioCache.broadcast.ALREADY_IN_CACHE",
		BROADCAST_SAVED = 
			"dalneNia.bangladesh.AudioCache.broadcast.SAVED",
		BROADCAST_LOADED = 
			"dalneNia.bangladesh.AudioCache.broadcast.LOADED",
		BROADCAST_STATUS_CHANGE = 
			"dalneNia.bangladesh.AudioCache.broadcast.STATUS_CHANGE",
		BROADCAST_ERROR = 
			"dalneNia.bangladesh.AudioCache.broadcast.ERROR", 
		BROADCAST_CANCELLED = 
			"dalneNia.bangladesh.AudioCache.broadcast.CANCELLED";

	/**
	 * Actions that onStartCommand dispatches on.
	 */
	public final static String ACTION_START = 
		"dalneNia.bangladesh.AudioCache.action.START",
	ACTION_DOWNLOAD = 
		"dalneNia.bangladesh.AudioCache.action.DOWNLOAD",
	ACTION_SET_ITEM =  
		"dalneNia.bangladesh.AudioCache.action.SET_ITEM",
	ACTION_DELETE = 
		"dalneNia.bangladesh.AudioCache.action.DELETE",
	ACTION_SAVE_CACHE =  
		"dalneNia.bangladesh.AudioCache.action.SAVE_CACHE",
	ACTION_LOAD_CACHE = 
		"dalneNia.bangladesh.AudioCache.action.LOAD_CACHE";
	
	/**
	 * Extra keys shared by this service's intents and broadcasts and by the helper services'
	 * broadcasts that the receivers read.
	 */
	public final static String EXTRA_FROM_URI = 
		"dalneNia.bangladesh.extra.FROM_URI",
		EXTRA_TO_PATH = 
			"dalneNia.bangladesh.extra.TO_PATH",
		EXTRA_ACCEPT_HEADER = 
			"dalneNia.bangladesh.extra.ACCEPT_HEADER",
		EXTRA_UNACCEPTABLE_MIME_TYPES = 
			"dalneNia.bangladesh.extra.UNACCEPTABLE_MIME_TYPES",
		EXTRA_STATUS = 
			"dalneNia.bangladesh.extra.STATUS",
		EXTRA_AUDIO_CACHE = 
			"dalneNia.bangladesh.extra.AUDIO_CACHE",
		EXTRA_FILENAME = 
			"dalneNia.bangladesh.extra.FILENAME",
		EXTRA_FILE = 
			"dalneNia.bangladesh.extra.FILE",
		EXTRA_AUTOPLAY = 
			"dalneNia.bangladesh.extra.AUTOPLAY",
		EXTRA_OVERWRITE = 
			"dalneNia.bangladesh.extra.OVERWRITE",
		EXTRA_ERROR_MESSAGE = 
			"dalneNia.bangladesh.extra.ERROR_MESSAGE";
			
		
	/**
	 * Used when a failure has neither a file nor a message; EXTRA_FILE is still sent, as an empty
	 * string.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// blank file by default
		broadcast.putExtra(EXTRA_FILE, "");
		sendBroadcast(broadcast); 
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_FILE, file);
		sendBroadcast(broadcast); 
	}
	
	/**
	 * Same as broadcastErrorMessage but without a message extra.
	 */
	final void broadcastFileError(String file) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILE, file);
		sendBroadcast(broadcast); 
	}
	
	final void broadcastStatusChange(String fromUrl, CacheState status) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_STATUS_CHANGE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, so receivers must read it back from that name.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILE, fromUrl);
		sendBroadcast(broadcast); 
	}
	
	final void broadcastLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast); 
	}
	
	final void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast); 
	}

	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast); 
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DELETED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(broadcast); 
	}
	
	final void broadcastDownloading(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(broadcast); 
	}
	
	final void broadcastDownloaded(String fromUri, String toPath, 
			boolean autoplay) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(broadcast); 
	}
	
	/**
	 * Dispatches the cache actions sent to this service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = 
				intent.getAction();
		if (action.equals(ACTION_START)) {
			// Nothing to do on start
		} else if (action.equals(ACTION_SAVE_CACHE)) {
	    	// Flatten current cache and save to file
        	String fileName = 
        			intent.getStringExtra(EXTRA_FILENAME);
        	// Save to the default cache file if none is given
        	if (fileName == null) {
        		// A null and an empty file name both fall back to the same default cache file.
        		fileName = "dalneNia.bangladesh_cache.dat";
        	} else if (fileName.length() == 0) { 
        		fileName = "dalneNia.bangladesh_cache.dat";
        	}
	    	saveCache(fileName);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
	    	// Load a cache without saving the current one
        	String fileName = 
        			intent.getStringExtra(EXTRA_FILENAME);
        	// Load the default cache file if none is given
        	if (fileName == null) {
        		fileName = "dalneNia.bangladesh_cache.dat";
        	} else if (fileName.length() == 0) { 
        		fileName = "dalneNia.bangladesh_cache.dat";
        	}
	    	// Unlike select, this does not save the current map first, so the map in memory is
	    	// replaced once the load succeeds.
	    	loadCache(fileName);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// Not handled
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

			if (fromUri != null && fromUri.length() > 0) {
				boolean autoplay = 
						intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				boolean overwrite = 
						intent.getBooleanExtra(EXTRA_OVERWRITE, false);
				// Both boolean extras default to false when absent.
				startDownload(fromUri, overwrite, autoplay);
			}
		} else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// deleteItem itself rejects a null or empty URI.
			deleteItem(fromUri);			
		}
		// If the process is killed, the system does not recreate the service to redeliver this
		// start.
		return START_NOT_STICKY;
	}
	
	@Override 
	public void onCreate() {
		// A fresh map is made when onDestroy left cache null or it holds AudioCacheMap.EMPTY, so
		// the listener below always has a map to attach to.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Listen for changes to cache items
		cache.setListener(new ServiceCacheListener(this));
		
		// Each receiver is registered only while its field is null, so a repeated onCreate on the
		// same instance does not register it twice; onDestroy nulls the fields after
		// unregistering.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = 
					new IntentFilter("dalneNia.bangladesh.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("dalneNia.bangladesh.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("dalneNia.bangladesh.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("dalneNia.bangladesh.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloaderFilter); 
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter saverFilter = 
					new IntentFilter("dalneNia.bangladesh.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("dalneNia.bangladesh.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("dalneNia.bangladesh.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				// Registration starts with no save in flight, so no earlier savingFileName can
				// match a result.
				saving = false;
				savingFileName = "";
			}
		} 
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = 
					new IntentFilter("dalneNia.bangladesh.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("dalneNia.bangladesh.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("dalneNia.bangladesh.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * Unregisters the receivers, saves the cache and
	 * detaches its listener.
	 */
    @Override
    public void onDestroy() {
    	if (downloaderReceiver != null) {
    		unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	// Receivers are unregistered before the final save below, so this instance never handles
    	// that save's result broadcast.
    	if (saverReceiver != null) {
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		saving = false;
    		// Clearing savingFileName first keeps the final save below from being skipped as a
    		// repeat of a save still in flight; if loadedFileName is empty, that save does
    		// nothing.
    		savingFileName = "";
    	}
    	if (loaderReceiver != null) {
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loading = false;
    		loadingFileName = "";
    	}
    	// Save the cache to the currently loaded file
    	saveCache(loadedFileName); 
    	if (cache != null) {
			cache.setListener(null);    		
    	}
    	// From here on, getters return their defaults and setters do nothing; a later onCreate
    	// makes a new map.
    	cache = null;
    }

    @Override 
    public boolean onUnbind(Intent intent) {
    	// Returning true asks the platform to call onRebind when clients bind again.
    	return true;
    }

    // Registers a receiver that only takes broadcasts from this app
    private void registerAppReceiver(BroadcastReceiver receiver, 
    		IntentFilter filter) {
    	// The three-argument form with RECEIVER_NOT_EXPORTED exists from API 33; older versions
    	// register with the two-argument form.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	} else {
    		registerReceiver(receiver, filter);
    	}
    }

}
