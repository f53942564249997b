package dalneNia.bangladesh.playback;

/**
 * Listener of a cache that was loaded from file: its state changes are broadcast by the service
 * that received it.
 */
public class LoaderCacheListener extends ServiceCacheListener {
	public LoaderCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
