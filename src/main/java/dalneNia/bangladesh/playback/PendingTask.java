/*
 * Reconciles cache entries for Audio99197's playlist with the network and player state on a
 * background thread, and reports whether anything changed so the list can be redrawn. Without a
 * player service it only unmarks cached entries. With one it also starts queued downloads on
 * Wi-Fi, stops entries shown as playing that are not current, and sets the current item's status
 * from the service. The audio field has no constructor and must be set before execute.
 */
package dalneNia.bangladesh.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PendingTask extends AsyncTask<Void, Void, Boolean> {
	Audio99197 audio;

	@Override
	protected Boolean doInBackground(Void... unused) {
		// If either is missing the returned expression is always false, so no refresh follows.
		if ((audio.playlist == null) || (audio.cacheService == null)) {
			return new Boolean((audio.playlist != null) && (audio.cacheService != null));
		}
		
		boolean hasCacheChanges = false;
		// Network state is read once per run, so a change during the loop is seen only on the next
		// run.
		boolean networkAvailable = NetworkState.isConnected();
		boolean wifiAvailable = NetworkState.isWifiConnected();
		
		if (audio.audioService == null) {
			for (int i = 0, c = audio.playlist.size(); (i < c) && !isCancelled(); i++) {				
				AudioItem item = audio.playlist.getItem(i);
				if (item != null) {
					String path = item.getUri();
					if (audio.cacheService.contains(path)) {
						CacheItem cacheItem = audio.cacheService.getItem(path);
						// An entry stays marked cached only while the network is up and
						// isNewMetadata holds for its URL.
						if (cacheItem.isCached() && !(networkAvailable && audio.isNewMetadata(path))) {
							audio.cacheService.setCached(path, false);
							hasCacheChanges = true;
						}
					}
				}
			}
			return hasCacheChanges;
		}
		
		// Only a matching playlist takes the service's current item; otherwise currentTracklist
		// being false already keeps every item from counting as playing.
		boolean currentTracklist = audio.playlist.matches(audio.audioService.getPlaylist());
		
		AudioItem currentItem = currentTracklist ? 
				audio.audioService.getCurrentItem() : AudioItem.empty();
		
		for (int i = 0, c = audio.playlist.size(); (i < c) && !isCancelled(); i++) {
			AudioItem item = audio.playlist.getItem(i);
			if (item != null) {
				String path = item.getUri();
				boolean isItemPlaying = item.isSameAs(currentItem);
				
				if (audio.cacheService.contains(path)) {
					CacheItem cacheItem = audio.cacheService.getItem(path);
					if (cacheItem.isCached() && !(networkAvailable && 
							audio.isNewMetadata(path))) {
						audio.cacheService.setCached(path, false);
						hasCacheChanges = true;
					}
					
					CacheState cacheState = cacheItem.getState();
					// Downloads start only on Wi-Fi, for queued downloadable remote items.
					if (wifiAvailable && (cacheState == CacheState.QUEUED)) {
						if (item.isDownloadable() && item.isRemote()) {
							audio.cacheService.startDownload(item.getUri(), false, false);
						}
					} else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
						if (!(currentTracklist && isItemPlaying)) {
							audio.cacheService.setStatus(path, CacheState.STOPPED);
							hasCacheChanges = true;
						}
					}
				}
				
				// The current item's status is written on every run, even if unchanged, so a
				// playing or paused item always forces an adapter refresh.
				if (currentTracklist && isItemPlaying) {
					if (audio.audioService.isPlaying()) {
						if (audio.audioService.isStreaming()) {
							audio.cacheService.setStatus(path, CacheState.STREAMING);
							hasCacheChanges = true;
						} else {
							audio.cacheService.setStatus(path, CacheState.PLAYING);
							hasCacheChanges = true;
						}
					} else if (audio.audioService.isPaused()) {
						audio.cacheService.setStatus(path, CacheState.PAUSED);
						hasCacheChanges = true;
					}
				}
			}
		}
		
		return new Boolean(hasCacheChanges);	
	}

	/**
	 * No cleanup is needed, as both loops already stop as soon as isCancelled holds.
	 */
	@Override
	protected void onCancelled() { }
	
	@Override
	protected void onPostExecute(Boolean hasCacheChanges) {
		// A cancelled task or a false result skips notifyDataSetChanged.
		if (!isCancelled() && hasCacheChanges) {
			BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter();
			if (listAdapter != null) listAdapter.notifyDataSetChanged();
		}
	}
}
