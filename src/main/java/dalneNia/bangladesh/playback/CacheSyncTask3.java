package dalneNia.bangladesh.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that brings each playlist entry's cache record in line with the network state
 * and the playback service. It returns true only if a record was unmarked or had its state
 * changed.
 */
final class CacheSyncTask3 extends AsyncTask {
    Audio50952 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changes = false;
        // Without a playlist or a cache service nothing is touched and the result is false.
        if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
            boolean netAvailable = NetworkState.isConnected();
            boolean wifiOnly = NetworkState.isWifiOnly();
            if (this.activity.audioService != null) {
                boolean isCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                // When the service is on another playlist, no entry matches this empty item, so
                // every PLAYING or STREAMING record below is stopped.
                AudioItem current = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                // Cancellation is checked per entry, so a cancelled run can stop partway with
                // earlier records already updated.
                for (int idx = 0; (idx < count) && (!isCancelled()); idx++) {
                    AudioItem item = this.activity.playlist.getItem(idx);
                    if (item == null)
                        continue;
                    String id = item.getId();
                    boolean sameId = item.isSameAs(current);
                    if (this.activity.cacheService.contains(id)) {
                        CacheItem cachedItem = this.activity.cacheService.getItem(id);
                        // A marked record stays marked only while the network is up and the check
                        // on this id passes.
                        if ((cachedItem.isMarked()) && !((netAvailable) && (Audio50952.access$3400(this.activity, id)))) {
                            this.activity.cacheService.setMarked(id, false);
                            changes = true;
                        }
                        CacheState cacheState = cachedItem.getState();
                        // With wifi-only on, a queued remote entry whose transcode is incomplete
                        // has its download started. This branch never sets changes.
                        if ((wifiOnly) && (cacheState == CacheState.QUEUED)) {
                            if ((item.isRemote()) && (!item.getTranscode().isComplete()))
                                this.activity.cacheService.startDownload(item.getId(), false, false);
                        } else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) && ((!isCurrent) || (!sameId))) {
                            // Only the current item of the active playlist may stay PLAYING or
                            // STREAMING.
                            this.activity.cacheService.setState(id, CacheState.STOPPED);
                            changes = true;
                        }
                    }
                    // This runs after the stop check, so the current item ends in the service's
                    // live state. If the service is neither playing nor paused, the state is left
                    // as set above.
                    if ((isCurrent) && (sameId)) {
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.cacheService.setState(id, CacheState.STREAMING);
                                changes = true;
                            } else {
                                this.activity.cacheService.setState(id, CacheState.PLAYING);
                                changes = true;
                            }
                        } else if (this.activity.audioService.isPaused()) {
                            this.activity.cacheService.setState(id, CacheState.PAUSED);
                            changes = true;
                        }
                    }
                }
            } else {
                // With no playback service, only the marked flags are reconciled.
                int count = this.activity.playlist.size();
                for (int idx = 0; (idx < count) && (!isCancelled()); idx++) {
                    AudioItem item = this.activity.playlist.getItem(idx);
                    if (item == null)
                        continue;
                    String id = item.getId();
                    if ((this.activity.cacheService.contains(id)) && (this.activity.cacheService.getItem(id).isMarked()) && !((netAvailable) && (Audio50952.access$3400(this.activity, id)))) {
                        this.activity.cacheService.setMarked(id, false);
                        changes = true;
                    }
                }
            }
        }
        return new Boolean(changes);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changes = (Boolean) result;
        // A cancelled task or a pass with no changes skips the list refresh.
        if ((isCancelled()) || (!changes.booleanValue()))
            return;
        BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
        if (adapter == null)
            return;
        adapter.notifyDataSetChanged();
    }
}
