package dalneNia.bangladesh.playback;

import android.content.Context;

/**
 * State of one cache entry: its download progress through the cache, or, once the screens and the
 * player mark it, how the track is being played.
 */
public enum CacheState {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
	PLAYING, STREAMING, PAUSED, STOPPED;

	/** The text shown for this state (R.array.cache_state_labels, in declaration order). */
	public String getLabel(Context context) {
		return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
	}
}
