package dalneNia.bangladesh.playback;

/**
 * Told when the state of a cache entry changes.
 */
public interface CacheListener {
	void onStatusChanged(String uri, CacheState status);
}
