package dalneNia.bangladesh.playback;

/**
 * The audio cache's entries, keyed by the uri each track is downloaded from.
 */
public interface PlaylistLoader {
	void setListener(CacheListener listener);
	CacheItem getItem(String uri);
	CacheState getStatus(String uri);
	boolean contains(String uri);
	int getProgress(String uri);
	String getTitle(String uri);
	/** The local file of the entry, "" when none is set. */
	String getFilePath(String uri);
	/** The file in the cache folder that the uri is downloaded to. */
	String getTargetPath(String uri);
	String getCacheFolder();
	boolean isCached(String uri);
	void setStatus(String uri, CacheState status);
	void setCached(String uri, boolean cached);
	void setProgress(String uri, int progress);
	void setItemStatusAt(String uri, int position, CacheState status);
	void setTargetPath(String uri, String targetPath);
}
