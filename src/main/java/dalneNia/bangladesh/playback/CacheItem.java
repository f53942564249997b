package dalneNia.bangladesh.playback;

/**
 * One entry of the audio cache: the uri it was downloaded from, the local file it is stored in,
 * its state, whether the file is cached, and the playback position kept for it (-1 for none).
 */
public final class CacheItem {
	final String uri;
	String file = "";
	CacheState state = CacheState.NONE;
	boolean cached;
	int progress = -1;

	CacheItem(String uri) {
		this.uri = uri;
	}

	/** The values of an unknown entry: "" paths, not cached, -1 progress, NONE. */
	static CacheItem empty() {
		return new CacheItem("");
	}

	public boolean isCached() {
		return cached;
	}

	// Other names the cache tasks call isCached() by
	public boolean isArchived() { return cached; }
	public boolean isMarked() { return cached; }
	public boolean isStored() { return cached; }
	public boolean isCacheActive() { return cached; }

	public CacheState getState() {
		return state;
	}
}
