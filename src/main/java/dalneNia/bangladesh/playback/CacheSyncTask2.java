/*
 * Runs on a background thread to reconcile the cache service's records with the activity's
 * playlist and external storage. It returns whether any record changed, and onPostExecute then
 * refreshes the list adapter on the UI thread unless the task was cancelled. For each item it
 * clears cached flags on files that can no longer be read and starts queued downloads when storage
 * is available. It also stops stale PLAYING or STREAMING records and gives the current item the
 * service's live state. Without a bound audio service, only the cached-flag check runs.
 */
package dalneNia.bangladesh.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask2 extends AsyncTask {
    /**
     * Not assigned in this class, and doInBackground dereferences it at once, so it has to be set
     * before the task executes.
     */
    Audio50951 audio;

    @Override
    protected final Object doInBackground(Object[] objArr) {
        boolean changed;
        if (audio.playlist != null && audio.audioCacheService != null) {
            boolean readable = NetworkState.isExternalStorageReadable();
            boolean writable = NetworkState.isExternalStorageAvailable();
            if (audio.audioService != null) {
                // State updates are tied to playback only when the service plays this same
                // playlist. Otherwise current is AudioItem.empty() and playingThisPlaylist is
                // false, so the live-state block at the end of the loop is skipped.
                boolean playingThisPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                AudioItem current;
                if (playingThisPlaylist) {
                    current = audio.audioService.getCurrentItem();
                } else {
                    current = AudioItem.empty();
                }
                int count = audio.playlist.size();
                changed = false;
                // isCancelled is checked on each pass, so cancel() stops the loop between items;
                // changes already written to the cache service stay.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUri();
                        boolean isCurrent = item.isSameAs(current);
                        if (audio.audioCacheService.contains(url)) {
                            CacheItem cacheItem = audio.audioCacheService.get(url);
                            // The cached flag is reset when storage is unreadable or isTrackCached
                            // finds no file. For example, readable true with the file gone gives
                            // true && !(true && false) = true, so setCached(url, false) runs.
                            if (cacheItem.isCached() && !(readable && audio.isTrackCached(url))) {
                                audio.audioCacheService.setCached(url, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // A queued item is downloaded only when storage is available and the
                            // item is downloadable; starting a download does not set changed.
                            if (writable && state == CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    audio.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                // A PLAYING or STREAMING record that is not the current item of
                                // the playing playlist is moved to STOPPED.
                                audio.audioCacheService.setState(url, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs after the stop check, so the current item ends with the live
                        // state. Each write sets changed even if the state was already the same,
                        // so every pass while playing or paused refreshes the adapter.
                        if (playingThisPlaylist && isCurrent) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setState(url, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    audio.audioCacheService.setState(url, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setState(url, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service there is no current item, so only stale cached flags are
                // cleared.
                int count = audio.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUri();
                        if (audio.audioCacheService.contains(url) && audio.audioCacheService.get(url).isCached() && !(readable && audio.isTrackCached(url))) {
                            audio.audioCacheService.setCached(url, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }
        // The raw AsyncTask returns Object, so the result is boxed and cast back to Boolean in
        // onPostExecute.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean bool;
        BaseAdapter listAdapter;
        bool = (Boolean) obj;
        // A cancelled task skips the refresh, and onCancelled does nothing either.
        if (!isCancelled()) {
            if (bool) {
                listAdapter = (BaseAdapter) audio.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
