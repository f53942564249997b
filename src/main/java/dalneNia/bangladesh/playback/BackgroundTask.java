/*
 * Reconciles the cache entry of each playlist item off the UI thread and reports whether the list
 * must be redrawn. doInBackground walks the playlist, clears cached flags, starts queued downloads
 * on wifi, resets playing marks on items that are not current, and marks the service's current
 * item as STREAMING, PLAYING or PAUSED. onPostExecute then notifies the list adapter if anything
 * changed. The audio field must be set before execute, because doInBackground reads it at once.
 */
package dalneNia.bangladesh.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class BackgroundTask extends AsyncTask {
    Audio50869 audio;

    @Override
    protected final Object doInBackground(final Object... args) {
        // needUpdate becomes true on any cached-flag or state change and decides whether
        // onPostExecute redraws.
        boolean needUpdate = false;

        // Without a playlist or a cache service nothing can be compared, so the task reports no
        // update.
        if ((audio.playlist == null) || (audio.audioCacheService == null)) {
            return needUpdate;
        }

        // Network state is sampled once per run, so every item is judged against the same online
        // and wifi values.
        final boolean online = NetworkState.isConnected();
        final boolean wifi = NetworkState.isWifiConnected();
        if (audio.audioService != null) {
            // The service's current item counts only when the service holds this same playlist;
            // otherwise items are compared with AudioItem.empty().
            final boolean isServicePlaylist = audio.playlist.isSamePlaylist(audio.audioService
                    .getPlaylist());
            final AudioItem currentItem = isServicePlaylist ? audio.audioService
                    .getCurrentItem() : AudioItem.empty();
            final int listSize = audio.playlist.size();
            // isCancelled is checked for each item, so a cancelled run stops partway and keeps the
            // changes it has already made.
            for (int i = 0; (i < listSize) && !isCancelled(); i++) {
                final AudioItem item = audio.playlist.getItem(i);
                if (item == null) {
                    continue;
                }
                final String key = item.getUri();
                final boolean isCurrentItem = item.isSameAs(currentItem);
                if (audio.audioCacheService.contains(key)) {
                    final CacheItem cacheItem = audio.audioCacheService.getItem(key);
                    // A cached entry loses its flag when offline, or when online and its key is
                    // not different from the last html; for example, offline with three cached
                    // items, all three are cleared.
                    if (cacheItem.isCached()
                            && (!online || !audio.isDifferentFromLastHtml(key))) {
                        audio.audioCacheService.setCached(key, false);
                        needUpdate = true;
                    }
                    final CacheState state = cacheItem.getState();
                    // On wifi a QUEUED downloadable item starts downloading. The else branch runs
                    // for every other state, or whenever wifi is off.
                    if (wifi && (state == CacheState.QUEUED)) {
                        if (item.isDownloadable()) {
                            audio.audioCacheService.startDownload(item.getUri(), false, false);
                        }
                    }
                    else {
                        // A PLAYING or STREAMING mark on any item that is not the service's
                        // current one is reset to STOPPED.
                        if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
                                && (!isServicePlaylist || !isCurrentItem)) {
                            audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                            needUpdate = true;
                        }
                    }
                }
                // This runs even when the key was not in the cache. A playing service marks
                // STREAMING or PLAYING, a paused one marks PAUSED, and otherwise the state is left
                // as it is.
                if (isServicePlaylist && isCurrentItem) {
                    if (audio.audioService.isPlaying()) {
                        if (audio.audioService.isStreaming()) {
                            audio.audioCacheService.setStatus(key, CacheState.STREAMING);
                            needUpdate = true;
                        }
                        else {
                            audio.audioCacheService.setStatus(key, CacheState.PLAYING);
                            needUpdate = true;
                        }
                    }
                    else if (audio.audioService.isPaused()) {
                        audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                        needUpdate = true;
                    }
                }
            }
        }
        else {
            // With no audio service, only the cached-flag check runs and item states are left
            // alone.
            final int listSize = audio.playlist.size();
            for (int i = 0; (i < listSize) && !isCancelled(); i++) {
                final AudioItem currentItem = audio.playlist.getItem(i);
                if (currentItem == null) {
                    continue;
                }
                final String key = currentItem.getUri();
                if (audio.audioCacheService.contains(key)) {
                    final CacheItem cacheItem = audio.audioCacheService.getItem(key);
                    if (cacheItem.isCached()
                            && (!online || !audio.isDifferentFromLastHtml(key))) {
                        audio.audioCacheService.setCached(key, false);
                        needUpdate = true;
                    }
                }
            }
        }
        return Boolean.valueOf(needUpdate);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final Boolean needRefresh = (Boolean) result;
        // A cancelled task skips the redraw even if it found changes.
        if (isCancelled()) {
            return;
        }
        if (needRefresh.booleanValue()) {
            // notifyDataSetChanged makes the list re-read the cache states changed in
            // doInBackground.
            final BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
