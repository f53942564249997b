/*
 * Reconciles cache entries for AudioListActivity's playlist with the network and player state in
 * the background, returning true when any entry changed. Without a player service it only unmarks
 * cached entries. With one it also starts downloads on Wi-Fi, stops stale playing or streaming
 * entries, and copies the current item's play state from the service. The audio field must be
 * assigned before execute.
 */
package dalneNia.bangladesh.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaybackCacheTask extends AsyncTask<Void, Void, Boolean> {
	AudioListActivity audio;

	@Override
	protected Boolean doInBackground(Void... unused) {
		if ((audio.playlist == null) || (audio.audioCacheService == null)) {
			return new Boolean((audio.playlist != null) && (audio.audioCacheService != null));
		}
		
		boolean hasCacheChanges = false;
		boolean networkAvailable = NetworkState.isConnected();
		boolean wifiAvailable = NetworkState.isWifiConnected();
		
		if (audio.audioService == null) {
			for (int i = 0, c = audio.playlist.size(); (i < c) && !isCancelled(); i++) {				
				AudioItem item = audio.playlist.get(i);
				if (item != null) {
					String path = item.getUrl();
					if (audio.audioCacheService.contains(path)) {
						CacheItem cacheItem = audio.audioCacheService.getItem(path);
						// An entry stays marked cached only while the network is up and
						// isKeptCached holds for its URL; offline, every cached entry is unmarked.
						if (cacheItem.isCached() && !(networkAvailable && AudioListActivity.isKeptCached(audio, path))) {
							audio.audioCacheService.setCached(path, false);
							hasCacheChanges = true;
						}
					}
				}
			}
			return hasCacheChanges;
		}
		
		// If the service holds a different playlist, currentTracklist is false and no item is
		// treated as playing.
		boolean currentTracklist = audio.playlist.matches(audio.audioService.getPlaylist());
		
		AudioItem currentItem = currentTracklist ? 
				audio.audioService.getCurrentItem() : AudioItem.none();
		
		for (int i = 0, c = audio.playlist.size(); (i < c) && !isCancelled(); i++) {
			AudioItem item = audio.playlist.get(i);
			if (item != null) {
				String path = item.getUrl();
				boolean isItemPlaying = item.isSame(currentItem);
				
				if (audio.audioCacheService.contains(path)) {
					CacheItem cacheItem = audio.audioCacheService.getItem(path);
					if (cacheItem.isCached() && !(networkAvailable && 
							AudioListActivity.isKeptCached(audio, path))) {
						audio.audioCacheService.setCached(path, false);
						hasCacheChanges = true;
					}
					
					CacheState cacheState = cacheItem.getState();
					// Downloads start only on Wi-Fi, for queued remote items whose cache entry is
					// not complete.
					if (wifiAvailable && (cacheState == CacheState.QUEUED)) {
						if (item.isRemote() && !item.getCacheEntry().isComplete()) {
							audio.audioCacheService.startDownload(item.getUrl(), false, false);
						}
					} else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
						// Entries left as playing or streaming from an earlier track are stopped
						// here so only the current item shows as active.
						if (!(currentTracklist && isItemPlaying)) {
							audio.audioCacheService.setStatus(path, CacheState.STOPPED);
							hasCacheChanges = true;
						}
					}
				}
				
				// Writing the status each run sets hasCacheChanges whenever the current item plays
				// or is paused.
				if (currentTracklist && isItemPlaying) {
					if (audio.audioService.isPlaying()) {
						if (audio.audioService.isStreaming()) {
							audio.audioCacheService.setStatus(path, CacheState.STREAMING);
							hasCacheChanges = true;
						} else {
							audio.audioCacheService.setStatus(path, CacheState.PLAYING);
							hasCacheChanges = true;
						}
					} else if (audio.audioService.isPaused()) {
						audio.audioCacheService.setStatus(path, CacheState.PAUSED);
						hasCacheChanges = true;
					}
				}
			}
		}
		
		return new Boolean(hasCacheChanges);	
	}

	@Override
	protected void onCancelled() { }
	
	@Override
	protected void onPostExecute(Boolean hasCacheChanges) {
		// Skipping a cancelled task stops a stale result from redrawing the list.
		if (!isCancelled() && hasCacheChanges) {
			BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter();
			if (listAdapter != null) listAdapter.notifyDataSetChanged();
		}
	}
}
