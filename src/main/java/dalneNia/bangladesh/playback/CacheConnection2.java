package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connect to AudioCacheService
 * 
 */
final class CacheConnection2 implements ServiceConnection {
	CacheConnection2(final Podcast10119_Episode parent) {
		this.parent = parent;
	}

	public final void onServiceConnected(final ComponentName className,
			final IBinder service) {
		// Bind to the AudioCacheService.
		parent.audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
		parent.cacheBound = true;

		// Select the cache map file.
		parent.audioCache.select("Podcast10119_cache.dat");
	}

	public final void onServiceDisconnected(final ComponentName className) {
		// Connection to the service was lost.
		parent.cacheBound = false;
	}

	private final Podcast10119_Episode parent;
}
