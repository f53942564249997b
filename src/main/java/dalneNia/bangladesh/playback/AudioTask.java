package dalneNia.bangladesh.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Background pass that brings the cache entries of the owner's playlist in line with network state
 * and the player service. It returns whether any entry changed, so the list can be redrawn.
 */
final class AudioTask extends AsyncTask {
   Audio50863 owner;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] parameters) {
        // Set whenever a cache entry is changed. It is returned so that onPostExecute knows
        // whether the list needs redrawing.
        boolean doUiRefresh = false;

        if (owner.playlist != null && owner.audioCacheService != null) {
            // Network state is read once, so every track in one pass is judged against the same
            // connection.
            boolean hasConnection = NetworkState.isConnected();
            boolean usingWifi = NetworkState.isWifiConnected();

            if (owner.audioService != null) {
                boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                // When the service plays a different playlist, an empty item is used, so no track
                // here counts as current.
                AudioItem currentPlaying = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = owner.playlist.size();

                for (int index = 0; index < trackCount; index++) {
                    // Cancellation is checked between tracks. Changes already made in this pass
                    // stay in place.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem track = owner.playlist.getItem(index);
                    if (track == null) {
                        continue;
                    }

                    String trackId = track.getUri();
                    boolean isCurrentTrack = track.isSameAs(currentPlaying);

                    // Check if the cache service knows this track
                    if (owner.audioCacheService.contains(trackId)) {
                        CacheItem cache = owner.audioCacheService.getItem(trackId);

                        // If the entry is cached, check if it should still be cached
                        if (cache.isCached()) {
                            // A cached entry stays cached only while online and its cached file is on
                            // disk. When offline it is always uncached.
                            boolean shouldKeep = hasConnection && owner.isCachedFile(trackId);

                            if (!shouldKeep) {
                                owner.audioCacheService.setCached(trackId,false);
                                doUiRefresh = true;
                            }
                        }

                        CacheState currentState = cache.getState();
                        // Queued entries are handed back to the cache service only on Wi-Fi. Other
                        // states are left alone on this branch.
                        if (usingWifi && currentState == CacheState.QUEUED) {
                            // On Wi-Fi, hand a queued cacheable track that is not local back to the cache service
                            if (track.isDownloadable() && track.isRemote()) {
                                owner.audioCacheService.startDownload(track.getUri(),false,false);
                            }
                        } else if (currentState == CacheState.PLAYING || currentState == CacheState.STREAMING) {
                            // Should be playing or streaming track if it is the current track
                            boolean isEligibleTrack = isCurrentPlaylist && isCurrentTrack;

                            // A playing or streaming mark on any track except the current one is
                            // reset to STOPPED. This leaves at most one active track.
                            if (!isEligibleTrack) {
                                owner.audioCacheService.setStatus(trackId,CacheState.STOPPED);
                                doUiRefresh = true;
                            }
                        }
                    }

                    // Check if is current playlist, is current track and if so track play
                    // state and make necessary updates
                    if (isCurrentPlaylist && isCurrentTrack) {
                        // Check if track is playing
                        if (owner.audioService.isPlaying()) {
                            // Check if track is streaming
                            if (owner.audioService.isStreaming()) {
                                // This runs even when the cache service has no entry for the
                                // track. If the service is neither playing nor paused, the state
                                // is left as is.
                                owner.audioCacheService.setStatus(trackId,CacheState.STREAMING);
                                doUiRefresh = true;
                            }
                            else {
                                owner.audioCacheService.setStatus(trackId,CacheState.PLAYING);
                                doUiRefresh = true;
                            }
                        }
                        else if (owner.audioService.isPaused()) {
                            owner.audioCacheService.setStatus(trackId,CacheState.PAUSED);
                            doUiRefresh = true;
                        }
                    }
                }
            }
            else {
                // Without the player service, only archive flags are reconciled and no track
                // counts as current.
                int trackCount = owner.playlist.size();

                for (int index = 0; index < trackCount; index++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem track = owner.playlist.getItem(index);
                    if (track == null) {
                        continue;
                    }

                    String trackId = track.getUri();

                    // Check if the cache service knows this track
                    if (owner.audioCacheService.contains(trackId)) {
                        CacheItem cache = owner.audioCacheService.getItem(trackId);

                        // If the entry is cached, check if still valid
                        if (cache.isCached()) {
                            boolean shouldKeep = hasConnection && owner.isCachedFile(trackId);

                            // Uncache if invalid
                            if (!shouldKeep) {
                                owner.audioCacheService.setCached(trackId,false);
                                doUiRefresh = true;
                            }
                        }
                    }
                }
            }
        }
        else {
            // Nothing is synced here, and false is returned.
            if (owner.playlist != null) {
                // Cache service is not bound yet, nothing to sync
                AudioCacheService cacheService = owner.audioCacheService;
            }
        }

        return new Boolean(doUiRefresh);
    }

    /**
     * After post execute update UI if necessary
     */
    @Override
    protected final void onPostExecute(Object object) {
        Boolean doUiRefresh = (Boolean)object;

        // Skip if the task was cancelled
        if (isCancelled()) {
            // A cancelled task never refreshes the list, even when entries were changed.
            return;
        }

        if (doUiRefresh) {
            ListAdapter base = owner.getListAdapter();
            if (base != null) {
                // The cast requires the list adapter to be a BaseAdapter.
                BaseAdapter listAdapter = (BaseAdapter)base;

                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
