package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connect to AudioCacheService
 * 
 */
final class CacheServiceConnection5 implements ServiceConnection {
	CacheServiceConnection5(final Audio50893 parent) {
		this.parent = parent;
	}

	public final void onServiceConnected(final ComponentName className,
			final IBinder service) {
		// Bind to the AudioCacheService.
		parent.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		parent.cacheServiceBound = true;

		// Select the cache map file.
		parent.cacheService.select("Audio50893_cache.dat");
		Audio50893.refreshDisplayMode();
	}

	public final void onServiceDisconnected(final ComponentName className) {
		// Connection to the service was lost.
		parent.cacheServiceBound = false;
		// Cache state is cleared on disconnect; cacheService keeps its last reference.
		parent.clearCacheState();
		Audio50893.refreshDisplayMode();
	}

	private final Audio50893 parent;
}
