/*
 * Turns the file downloader's progress broadcasts into cache updates for the owning service. Each
 * broadcast names a source URI, and only URIs already in the service's cache are touched. Starting
 * and finishing a download update the item's status, and on finish its cached flag, and are
 * re-announced as the service's own broadcasts. Cancellation only records the status, and errors
 * are reported with the downloader's message when one is supplied.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver 
	extends BroadcastReceiver {
	
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override 
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("dalneNia.bangladesh.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			// set item status to downloading
        	String fromUri = 
    				intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        	// An absent or empty URI, and any URI the cache does not contain, leave the cache
        	// unchanged and send nothing.
        	if (fromUri != null && fromUri.length() > 0) {
        		if (service.cache.contains(fromUri)) {
	        		String toPath = 
	        				intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
	        		// Mark item as being downloaded
	        		service.cache.setStatus(fromUri, 
	        				CacheState.DOWNLOADING);
	        		
	        		service.broadcastDownloading(fromUri, toPath); 
	        	}
        	}
		}
		// This starts a new if chain, so a DOWNLOADING action is tested again here; it matches
		// none of the branches below.
		if ("dalneNia.bangladesh.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        	String completedFile = 
    				intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        	if (completedFile != null && completedFile.length() > 0) {
        		if (service.cache.contains(completedFile)) {
	        		String localFile = 
	        				intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
	        		service.cache.setCached(completedFile, true);
        			service.cache.setStatus(completedFile, 
	        				CacheState.DOWNLOADED);

	        		// AUTOPLAY defaults to false when absent, and is passed on so that the
	        		// autoplay choice made in startDownload reaches receivers of the service's
	        		// DOWNLOADED broadcast.
	        		boolean autoplay = 
							intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
	        		service.broadcastDownloaded(completedFile, 
	        				localFile, autoplay);
	        	}
			}
        	
		} else if ("dalneNia.bangladesh.FileDownloader.broadcast.CANCELLED".equals(action)) {
        	String fromUri = 
				intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        	if (fromUri != null && fromUri.length() > 0) {
        		if (service.cache.contains(fromUri)) {
        			// Cancellation is recorded only in the item status; no service broadcast
        			// follows.
        			service.cache.setStatus(fromUri, 
        					CacheState.CANCELLED);
        		}
        	}
		} else if ("dalneNia.bangladesh.FileDownloader.broadcast.ERROR".equals(action)) {
        	String fromUri = 
				intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        	if (fromUri != null && fromUri.length() > 0) {
        		if (service.cache.contains(fromUri)) {
	        		service.cache.setStatus(fromUri, 
	        				CacheState.ERROR);
	        		// Errors can carry a custom message
	        		String errorMsg = 
	    					intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
	        		// With a message, the error broadcast carries both the URI and the message.
	        		// Without one, broadcastError sends a blank file name, so listeners cannot
	        		// tell which URI failed.
	        		if (errorMsg != null && errorMsg.length() > 0) {
		        		service.broadcastErrorMessage(fromUri, errorMsg);	
	        		} else {
	        			service.broadcastError();
	        		}
	        	}
        	}
		}
	}
}
