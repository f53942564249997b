/*
 * Reacts to the cache loader's result broadcasts for the service it was built with, and matches
 * each one against the file that service is currently loading. A successful load swaps in the
 * delivered cache map, clears the pending name if it matches, and announces the file. Cancellation
 * and failure only announce the result and clear the loading flags.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the AudioCacheLoader service's broadcasts.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends 
	BroadcastReceiver {
	
	/**
	 * Shared with the service: this receiver reads and writes its loading, loadingFileName,
	 * pendingFileName, loadedFileName and cache fields directly.
	 */
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the file currently being loaded is handled
		final String action = intent.getAction();
		if ("dalneNia.bangladesh.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        	String loadedFileName = 
        			intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        	// Results for any other file are ignored, for example a stale result for "a.dat" after
        	// a load of "b.dat" began; loadedFileName and the existing cache stay as they were.
        	if (loadedFileName != null && loadedFileName.equals(service.loadingFileName)) {
        		service.broadcastCancelled(loadedFileName);
        		
        		// Remove flags
        		service.loading = false;
        		// Clearing the name lets loadCache start this same file again, since loadCache
        		// skips a name equal to loadingFileName.
        		service.loadingFileName = "";
        	}
		} else if ("dalneNia.bangladesh.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        	String loadedFileName = 
        			intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        	if (loadedFileName != null && loadedFileName.equals(service.loadingFileName)) {
        		service.broadcastError();
        		
        		// Remove flags
        		service.loading = false;
        		service.loadingFileName = "";
        	}
		} else if ("dalneNia.bangladesh.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	    	String loadedFileName = 
	    			intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        	if (loadedFileName != null && loadedFileName.equals(service.loadingFileName)) {
	    		service.loadedFileName = loadedFileName;
	    		// Replace the cache with the loaded one
	    		service.cache = (AudioCacheMap)
	    				intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
	        	// The loaded file is no longer pending
	        	if (loadedFileName.equals(service.pendingFileName)) {
	        		service.pendingFileName = "";
	        	}
	        	// The swapped-in map is a different object from the one onCreate gave a
	        	// ServiceCacheListener, so its listener is set here.
	        	service.cache.setListener(new LoaderCacheListener(this));
	        	
	    		service.broadcastLoaded(loadedFileName);
	    		
	    		// Remove all load flags
        		service.loading = false;
        		service.loadingFileName = "";
        	}
		}
	}

}
