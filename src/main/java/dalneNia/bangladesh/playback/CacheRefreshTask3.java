/*
 * Walks the activity's playlist off the UI thread and brings each item's cache entry in line with
 * the current network state and the bound audio service. Cached entries lose their cached flag
 * when not permitted, and queued entries start downloading on Wi-Fi. Playing or streaming entries
 * that are no longer current are stopped, and the current item's state follows the player. The
 * task returns whether anything changed, and onPostExecute redraws the list adapter only then.
 */
package dalneNia.bangladesh.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask3 extends AsyncTask {

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final Object doInBackground(final Object[] params) {
		boolean refresh = false;
		// With no playlist or cache service there is nothing to reconcile, so the result stays
		// false.
		if ((this.activity.playlist == null)
				|| (this.activity.cacheService == null)) {
			refresh = false;
		} else {
			// Both network checks are taken once, before the loop, so every item is judged against
			// the same snapshot.
			final boolean isCachingMobile = NetworkState.isConnected();
			final boolean wifiOn = NetworkState.isWifiConnected();

			// A bound audio service lets the loop also track which item is playing; without one
			// only the cached-flag check runs.
			if (this.activity.audioService != null) {
				final boolean isLoaded = this.activity.playlist
						.isSameAs(this.activity.audioService.getPlaylist());

				final AudioItem currentItem;
				// When the service holds another playlist, the empty item stands in as current, so
				// isSameItem matches no item here.
				if (isLoaded)
					currentItem = this.activity.audioService.getCurrentItem();
				else
					currentItem = AudioItem.empty();

				final int size = this.activity.playlist.size();
				for (int i = 0; i < size; i++) {
					// Checked on every item so that cancel(true) stops the loop early; the partial
					// result is still returned.
					if (this.isCancelled()) {
						break;
					}

					final AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						final String itemPath = item.getPath();
						final boolean itemIsCurrent = item
								.isSameItem(currentItem);
						if (this.activity.cacheService
								.contains(itemPath)) {
							CacheItem cacheItem;
							cacheItem = this.activity.cacheService
									.get(itemPath);
							final boolean itemPermitted;
							// A cached entry stays permitted only while connected and while the
							// activity allows its path; an entry that is not cached is always
							// permitted.
							if (cacheItem.isCached())
								itemPermitted = isCachingMobile
										&& this.activity.isPathPermitted(itemPath);
							else
								itemPermitted = true;
							if (!itemPermitted) {
								this.activity.cacheService.setCached(
										itemPath, false);
								refresh = true;
							}
							final CacheState itemState = cacheItem
									.getState();
							// On Wi-Fi a queued entry is downloaded only if it is remote and its
							// source is not local; otherwise a playing or streaming entry that is
							// not the current loaded item is reset to STOPPED.
							if (wifiOn
									&& (itemState == CacheState.QUEUED)) {
								if (item.isRemote()
										&& !item.getSource().isLocal())
									this.activity.cacheService
											.startDownload(item
													.getPath(),
													false, false);
							} else if ((itemState == CacheState.PLAYING)
									|| (itemState == CacheState.STREAMING)) {
								if (!isLoaded || !itemIsCurrent) {
									this.activity.cacheService.setState(itemPath,
											CacheState.STOPPED);
									refresh = true;
								}
							}
						}
						// Runs even when the cache service has no entry for the path, and sets
						// refresh on every pass while playing or paused, so the list redraws each
						// run. A player that is neither playing nor paused leaves the state
						// unchanged.
						if (isLoaded && itemIsCurrent) {
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.cacheService.setState(itemPath,
											CacheState.STREAMING);
									refresh = true;
								} else {
									this.activity.cacheService.setState(itemPath,
											CacheState.PLAYING);
									refresh = true;
								}
							} else if (this.activity.audioService.isPaused()) {
								this.activity.cacheService.setState(itemPath,
										CacheState.PAUSED);
								refresh = true;
							}
						}
					}
				}
			} else {
				final int size = this.activity.playlist.size();
				for (int i = 0; i < size; i++) {
					if (this.isCancelled()) {
						break;
					}

					final AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						final String itemPath = item.getPath();
						if (this.activity.cacheService
								.contains(itemPath)) {
							final CacheItem cacheItem;
							cacheItem = this.activity.cacheService
									.get(itemPath);
							if (cacheItem.isCached()) {
								final boolean itemPermitted;
								itemPermitted = isCachingMobile
										&& this.activity.isPathPermitted(itemPath);
								if (!itemPermitted) {
									this.activity.cacheService.setCached(
											itemPath, false);
									refresh = true;
								}
							}
						}
					}
				}
			}
		}

		return new Boolean(refresh);
	}

	@Override
	protected final void onPostExecute(final Object result) {
		final Boolean wasPrivate = (Boolean) result;

		// doInBackground always returns a Boolean, so the unboxing here cannot meet null.
		if (!this.isCancelled() && wasPrivate) {
			final BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Must be set before execute(); doInBackground dereferences it without a check.
	 */
	Audio50892 activity;

}
