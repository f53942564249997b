package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the AudioCacheSaver service's broadcasts.
 * 
 * Once the save of the current file has ended, any pending
 * cache file is loaded.
 *
 */
public class AudioCacheService$AudioCacheSaverReceiver extends 
	BroadcastReceiver {
	
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("dalneNia.bangladesh.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        	String savedFile = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        	// Only the file currently being saved is handled; stale broadcasts for other files are
        	// ignored.
        	if (savedFile != null && savedFile.equals(service.savingFileName)) {
        		service.broadcastCancelled(savedFile);
        		
        		// The save flags are cleared before loadCache, so a pending load never waits on
        		// this save.
        		service.saving = false;
        		service.savingFileName = "";

        		// Load the pending cache file, if any
        		if (service.pendingFileName != null 
        				&& service.pendingFileName.length() > 0) {
	        		// The pending load starts whether the save was cancelled, failed or succeeded,
	        		// so a failed save still switches files.
	        		service.loadCache(service.pendingFileName); 
	        		service.pendingFileName = "";
        		}
        	}
		} else if ("dalneNia.bangladesh.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        	String savedFile = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        	if (savedFile != null && savedFile.equals(service.savingFileName)) {
        		service.broadcastError();
        		
        		service.saving = false;
        		service.savingFileName = "";

        		// Load the pending cache file, if any
        		if (service.pendingFileName != null 
        				&& service.pendingFileName.length() > 0) {
	        		service.loadCache(service.pendingFileName); 
	        		service.pendingFileName = "";
        		}
        	}
		} else if ("dalneNia.bangladesh.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        	String savedFile = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        	// can only handle one cache file at a time
        	if (savedFile != null && savedFile.equals(service.savingFileName)) {
        		service.broadcastSaved(savedFile);
        		
        		service.saving = false;
        		service.savingFileName = "";
        		
        		// Load the pending cache file, if any
        		if (service.pendingFileName != null 
        				&& service.pendingFileName.length() > 0) {
	        		service.loadCache(service.pendingFileName); 
	        		service.pendingFileName = "";
        		}
        	}
		}
	}
}
