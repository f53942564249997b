/*
 * Reconciles the per-track states of an AudioCacheService with what the AudioService is playing,
 * off the UI thread, and refreshes the list adapter when anything changed. doInBackground walks
 * the activity's playlist and returns a Boolean change flag. onPostExecute calls
 * notifyDataSetChanged only for true and an uncancelled task. The audio field must be assigned
 * before execute, since it is read at once, and a missing playlist or cache service returns false
 * without work.
 */
package dalneNia.bangladesh.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {

    Audio50827 audio;

    @Override
    protected final Object doInBackground(final Object[] params) {
        boolean changed = false;
        boolean canCache;
        boolean canStream;
        AudioItem currentItem;
        boolean isCurrentPlaylist;
        boolean isCurrentTrack;
        CacheItem cacheItem;
        CacheState state;
        AudioItem item;
        String url;

        if ((this.audio.playlist == null) || (this.audio.audioCacheService == null)) {
            return new Boolean(changed);
        }
        // canCache comes from NetworkState.isConnected and canStream from
        // NetworkState.isWifiConnected; both are read once per run, so a network change during the
        // walk is seen only on the next run.
        canCache = NetworkState.isConnected();
        canStream = NetworkState.isWifiConnected();
        if (this.audio.audioService != null) {
            isCurrentPlaylist = this.audio.playlist.matches(this.audio.audioService.getPlaylist());
            if (isCurrentPlaylist) {
                currentItem = this.audio.audioService.getCurrentItem();
            } else {
                // When the service plays another playlist, AudioItem.empty() is used as the
                // current item, and every later current-track check also requires
                // isCurrentPlaylist.
                currentItem = AudioItem.empty();
            }
            for (int i = 0, size = this.audio.playlist.size(); (i < size) && (!isCancelled()); i++) {
                item = this.audio.playlist.get(i);
                if (item == null) {
                    continue;
                }
                url = item.getUrl();
                isCurrentTrack = item.isSameTrack(currentItem);
                if (this.audio.audioCacheService.contains(url)) {
                    cacheItem = this.audio.audioCacheService.getItem(url);
                    if (cacheItem.isCacheActive()) {
                        // An active cache entry is switched off when there is no connection or the
                        // track is not in use.
                        if ((!canCache) || (!Audio50827.isTrackInUse(this.audio, url))) {
                            this.audio.audioCacheService.setCached(url, false);
                            changed = true;
                        }
                    }
                    state = cacheItem.getState();
                    // When canStream is true, a QUEUED track starts downloading if it needs
                    // caching and its cache options are not enabled. Otherwise a PLAYING or
                    // STREAMING mark left on anything but the current track of the current
                    // playlist becomes STOPPED.
                    if ((canStream) && (state == CacheState.QUEUED)) {
                        if (item.needsCache() && !item.getCacheOptions().isEnabled()) {
                            this.audio.audioCacheService.startDownload(item.getUrl(), false, false);
                        }
                    } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                        if (!isCurrentPlaylist || ! isCurrentTrack) {
                            this.audio.audioCacheService.setStatus(url, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                }
                // The current track is marked on every run, STREAMING or PLAYING while playing and
                // PAUSED while paused, which sets changed each time. For example, while track 2 of
                // 3 streams, each refresh marks it STREAMING and notifies the adapter again.
                if (isCurrentPlaylist && (isCurrentTrack)) {
                    if (this.audio.audioService.isPlaying()) {
                        if (this.audio.audioService.isStreaming()) {
                            this.audio.audioCacheService.setStatus(url, CacheState.STREAMING);
                            changed = true;
                        } else {
                            this.audio.audioCacheService.setStatus(url, CacheState.PLAYING);
                            changed = true;
                        }
                    } else if (this.audio.audioService.isPaused()) {
                            this.audio.audioCacheService.setStatus(url, CacheState.PAUSED);
                            changed = true;
                    }
                }
            }
        } else {
            // With no AudioService, only active cache entries are switched off, under the same
            // connection and in-use rule as above.
            for (int i = 0, size = this.audio.playlist.size(); (i < size) && (!isCancelled()); i++) {
                item = this.audio.playlist.get(i);
                if (item == null) {
                    continue;
                }
                url = item.getUrl();
                if ((this.audio.audioCacheService.contains(url))
                        && (this.audio.audioCacheService.getItem(url).isCacheActive())) {
                    if ((!canCache) || (!Audio50827.isTrackInUse(this.audio, url))) {
                        this.audio.audioCacheService.setCached(url, false);
                        changed = true;
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean status = (Boolean) result;
        BaseAdapter adapter;

        if ((!isCancelled()) && (status.booleanValue())) {
            adapter = (BaseAdapter) this.audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
