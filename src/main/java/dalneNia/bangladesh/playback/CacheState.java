package dalneNia.bangladesh.playback;

/**
 * State of one cache entry: its download progress through the cache, or, once the screens and the
 * player mark it, how the track is being played.
 */
public enum CacheState {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
	PLAYING, STREAMING, PAUSED, STOPPED
}
