/*
 * Background pass for Audio50894 that reconciles the cache entries of its playlist with the
 * network state and the playback service, then refreshes the list on the UI thread if anything
 * changed. For each item it clears the mark on marked entries unless the network is up and
 * activity.isCached confirms the file. It starts queued downloads in wifi-only mode and copies the
 * playing, streaming or paused state from the service. onPostExecute calls notifyDataSetChanged
 * only when the task was not cancelled and the returned Boolean is true.
 */
package dalneNia.bangladesh.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheTask extends AsyncTask {
    /**
     * No constructor sets this field, so the caller must assign it before execute; otherwise
     * doInBackground throws NullPointerException at its first access.
     */
    Audio50894 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changes = false;
        // The empty branch leaves changes false when there is no playlist or no cache service.
        if ((this.activity.playlist == null) || (this.activity.cacheService == null)) {
        } else {
            // Both flags are read once, so every item in this pass sees the same network snapshot.
            boolean netAvailable = NetworkState.isConnected();
            boolean wifiOnly = NetworkState.isWifiOnly();
            if (this.activity.audioService != null) {
                // isCurrent holds only when the service plays this same playlist; otherwise items
                // are compared against AudioItem.empty().
                boolean isCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                AudioItem current = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                int idx = 0;
                while ((idx < count) && (!isCancelled())) {
                    AudioItem item = this.activity.playlist.getItem(idx);
                    if (item != null) {
                        String id = item.getUri();
                        boolean sameId = item.isSameAs(current);
                        if (this.activity.cacheService.contains(id)) {
                            CacheItem cachedItem = this.activity.cacheService.getItem(id);
                            // Only marked entries are checked. The mark is kept when the network
                            // is up and the file is cached, and cleared otherwise; for example,
                            // with the network down a marked entry is always cleared.
                            if (cachedItem.isMarked()) {
                                boolean deleteCausedByRedirectOnly = false;
                                if ((netAvailable) && (this.activity.isCached(id))) {
                                    deleteCausedByRedirectOnly = true;
                                }
                                if (!deleteCausedByRedirectOnly) {
                                    changes = true;
                                    this.activity.cacheService.setMarked(id, false);
                                }
                            }
                            CacheState cacheState = cachedItem.getState();
                            // With wifi-only on, a queued remote entry that can be downloaded
                            // has its download started. That branch never sets changes.
                            if ((wifiOnly) && (cacheState == CacheState.QUEUED)) {
                                if (item.isRemote()) {
                                    if (item.isDownloadable())
                                        this.activity.cacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) && ((!isCurrent) || (!sameId))) {
                                // A playing or streaming entry that is not the service's current
                                // item is reset to STOPPED.
                                changes = true;
                                this.activity.cacheService.setState(id, CacheState.STOPPED);
                            }
                        }
                        // Runs after the reset above, so the service's own state decides the
                        // current item's final state; if the service is neither playing nor
                        // paused, the entry keeps whatever was set above.
                        if ((isCurrent) && (sameId)) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    changes = true;
                                    this.activity.cacheService.setState(id, CacheState.STREAMING);
                                } else {
                                    changes = true;
                                    this.activity.cacheService.setState(id, CacheState.PLAYING);
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                changes = true;
                                this.activity.cacheService.setState(id, CacheState.PAUSED);
                            }
                        }
                    }
                    // Incremented outside the null check, so a null item is skipped instead of
                    // stalling the loop.
                    idx += 1;
                }
            } else {
                // Without a playback service only the mark check runs, and entry states are left
                // as they are.
                int count = this.activity.playlist.size();
                int idx = 0;
                while ((idx < count) && (!isCancelled())) {
                    AudioItem item = this.activity.playlist.getItem(idx);
                    if (item != null) {
                        String id = item.getUri();
                        if ((this.activity.cacheService.contains(id)) && (this.activity.cacheService.getItem(id).isMarked())) {
                            boolean deleteWanted;
                            // The mark stays only with the network up and a cached file; for
                            // example, network up but isCached false still clears it.
                            if ((netAvailable) && (this.activity.isCached(id))) {
                                deleteWanted = false;
                            } else {
                                deleteWanted = true;
                            }
                            if (deleteWanted) {
                                changes = true;
                                this.activity.cacheService.setMarked(id, false);
                            }
                        }
                    }
                    idx += 1;
                }
            }
        }
        // Boxed because this raw AsyncTask passes its result to onPostExecute as an Object.
        return new Boolean(changes);
    }

    @Override
    protected final void onCancelled() {
        // nothing to clean up
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changes = (Boolean) result;
        // No refresh happens if the task was cancelled or nothing changed, and none happens while
        // the adapter is null.
        if ((!isCancelled()) && (changes.booleanValue())) {
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
