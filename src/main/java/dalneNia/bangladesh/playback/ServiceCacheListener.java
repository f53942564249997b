package dalneNia.bangladesh.playback;

/**
 * Passes state changes of the service's cache on as AudioCacheService STATUS_CHANGE broadcasts.
 */
public class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheState status) {
		service.broadcastStatusChange(uri, status);
	}
}
