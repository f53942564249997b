/*
 * Walks the playlist of an Audio92949 on a background thread and brings each item's cache service
 * entry in line with the network state and with what the audio service is playing. The playlist,
 * cacheService and audioService it reads are shared with the activity. doInBackground returns true
 * if it wrote any cached flag or status, and onPostExecute uses that result to refresh the list
 * adapter unless the task was cancelled.
 */
package dalneNia.bangladesh.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

//Updates the cache states of the playlist items in the background.
final class AudioLoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * No constructor sets this field, so the caller must assign it before execute;
         * doInBackground dereferences it without a null check.
         */
        Audio92949 audio;

        @Override
        protected final Boolean doInBackground(Void... ignore) {
            boolean result;

            // With no playlist or no cache service there is nothing to reconcile, so the result is
            // false and the adapter is not refreshed.
            if ((audio.playlist != null) && (audio.cacheService != null)) {
                boolean online = NetworkState.isConnected();
                boolean wifi   = NetworkState.isWifiConnected();

                if (audio.audioService != null) {
                    // The service's current item only counts when the activity shows the playlist
                    // the service is playing. Otherwise currentPlaying is AudioItem.empty(), and
                    // the status updates further down are skipped anyway because playingPlaylist
                    // is false.
                    boolean playingPlaylist  = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem currentPlaying = playingPlaylist ? audio.audioService.getCurrentItem()
                                               : AudioItem.empty();
                    int count = audio.playlist.size();
                    result = false;

                    // isCancelled is checked before each item, so a cancel stops the walk between
                    // items. result stays false unless some write happens.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {
                            String key = item.getUri();
                            boolean isPlayingItem = item.isSameAs(currentPlaying);

                            if (audio.cacheService.contains(key)) {
                                CacheItem citem = audio.cacheService.getItem(key);

                                // The cached flag of a cached item is cleared unless the device is
                                // online and isNewBadHtml(key) is true. When offline, isNewBadHtml
                                // is not called at all, because && short-circuits.
                                if (citem.isCached() && !(online && audio.isNewBadHtml(key))) {
                                    audio.cacheService.setCached(key, false);
                                    result = true;
                                }

                                CacheState state = citem.getState();

                                // On Wi-Fi, a QUEUED entry starts downloading if the item is
                                // downloadable and remote; this branch does not set result.
                                // Otherwise, a PLAYING or STREAMING entry that is not the
                                // service's current row is set to STOPPED.
                                if (wifi && (state == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && item.isRemote()) {
                                        audio.cacheService.startDownload(item.getUri(), false, false);
                                    }
                                } else if (((state == CacheState.PLAYING)
                                            || (state == CacheState.STREAMING))
                                           && (!playingPlaylist || !isPlayingItem)) {
                                    audio.cacheService.setStatus(key, CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The playing row gets STREAMING, PLAYING or PAUSED from the service's
                            // live state; if the service is neither playing nor paused, the status
                            // is left as it is. This block runs even when the key is not in the
                            // cache service.
                            if (playingPlaylist && isPlayingItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setStatus(key, CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        audio.cacheService.setStatus(key, CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setStatus(key, CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service there is no playing row, so only the cached-flag rule
                    // applies, with the same online and isNewBadHtml exception as above.
                    int count = audio.playlist.size();
                    result = false;

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {
                            String key = item.getUri();

                            if (audio.cacheService.contains(key)
                                && audio.cacheService.getItem(key).isCached()
                                && !(online && audio.isNewBadHtml(key))) {
                                audio.cacheService.setCached(key, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                result = false;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
            
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task skips the refresh. Otherwise the adapter is notified only when
            // doInBackground reported a change, and the cast expects getListAdapter to return a
            // BaseAdapter.
            if (!isCancelled()) {
                if (result.booleanValue()) {
                    BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
