/*
 * Runs in the background to bring the cache entries for the activity's playlist into line with the
 * network state and the playback service. It then refreshes the list on the UI thread if any entry
 * changed. doInBackground walks each playlist item: it clears the mark on cached entries whose
 * file cannot be used now, starts queued downloads, and sets PLAYING, STREAMING, PAUSED or STOPPED
 * from the service's state. It returns whether it changed anything. onPostExecute reads that
 * Boolean and calls notifyDataSetChanged on the list adapter only when the task was not cancelled.
 */
package dalneNia.bangladesh.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheLoadedTask extends AsyncTask {
    /**
     * Activity whose playlist, audioCacheService, audioService and list adapter the task reads and
     * updates through this one reference.
     */
    Podcast10119 activity;

    CacheLoadedTask(Podcast10119 activity) {
        this.activity = activity;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Becomes true after any setMarked or setState call below; the list refresh happens only
        // when it is true.
        boolean changes = false;
        // With no playlist or no cache service nothing is checked and the task returns false.
        if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
            // Both network flags are read once before the loop, so every item is judged against
            // the same snapshot.
            boolean netAvailable = NetworkState.isConnected();
            boolean wifiOnly = NetworkState.isWifiConnected();
            if (this.activity.audioService != null) {
                // isCurrent is true only when the service holds this same playlist; otherwise
                // current is AudioItem.empty(), which sameId is then compared against.
                boolean isCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                AudioItem current = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                // Cancellation is checked before each item, so a cancel stops the walk between
                // items and keeps the changes already made.
                for (int idx = 0; (idx < count) && (!isCancelled()); idx++) {
                    AudioItem item = this.activity.playlist.getItem(idx);
                    if (item == null)
                        continue;
                    String id = item.getUri();
                    boolean sameId = item.isSameAs(current);
                    if (this.activity.audioCacheService.contains(id)) {
                        CacheItem cachedItem = this.activity.audioCacheService.getItem(id);
                        // A cached entry keeps its mark only when the network is up and its file
                        // is present; for example, while offline a cached entry is always
                        // unmarked.
                        if ((cachedItem.isCached()) && !((netAvailable) && (this.activity.isCachedFilePresent(id)))) {
                            this.activity.audioCacheService.setMarked(id, false);
                            changes = true;
                        }
                        CacheState cacheState = cachedItem.getState();
                        // With wifi-only on, a queued remote entry that can be downloaded has its
                        // download started. This branch never sets changes.
                        if ((wifiOnly) && (cacheState == CacheState.QUEUED)) {
                            if ((item.isRemote()) && (item.isDownloadable()))
                                this.activity.audioCacheService.startDownload(item.getUri(), false, false);
                        } else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) && ((!isCurrent) || (!sameId))) {
                            this.activity.audioCacheService.setState(id, CacheState.STOPPED);
                            changes = true;
                        }
                    }
                    // Runs after the STOPPED reset, so the service decides the current item's
                    // final state: streaming gives STREAMING, other playing gives PLAYING, paused
                    // gives PAUSED, and any other state leaves it as set above.
                    if ((isCurrent) && (sameId)) {
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.audioCacheService.setState(id, CacheState.STREAMING);
                                changes = true;
                            } else {
                                this.activity.audioCacheService.setState(id, CacheState.PLAYING);
                                changes = true;
                            }
                        } else if (this.activity.audioService.isPaused()) {
                            this.activity.audioCacheService.setState(id, CacheState.PAUSED);
                            changes = true;
                        }
                    }
                }
            } else {
                // Without a playback service only the mark check runs, and no entry's state is
                // touched.
                int count = this.activity.playlist.size();
                for (int idx = 0; (idx < count) && (!isCancelled()); idx++) {
                    AudioItem item = this.activity.playlist.getItem(idx);
                    if (item == null)
                        continue;
                    String id = item.getUri();
                    if ((this.activity.audioCacheService.contains(id)) && (this.activity.audioCacheService.getItem(id).isCached()) && !((netAvailable) && (this.activity.isCachedFilePresent(id)))) {
                        this.activity.audioCacheService.setMarked(id, false);
                        changes = true;
                    }
                }
            }
        }
        // Boxed because this raw AsyncTask hands its result to onPostExecute as an Object.
        return new Boolean(changes);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changes = (Boolean) result;
        // A cancelled task, or one that changed nothing, skips the refresh.
        if ((isCancelled()) || (!changes.booleanValue()))
            return;
        BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
        // The adapter may not be set yet, in which case there is nothing to refresh.
        if (adapter == null)
            return;
        adapter.notifyDataSetChanged();
    }
}
