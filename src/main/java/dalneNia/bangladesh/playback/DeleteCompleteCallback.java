package dalneNia.bangladesh.playback;

/**
 * Reports the deletion of a cached file: the entry is reset to not cached and READY (as
 * AudioCacheService does when the file is already missing) and DELETED is broadcast; a file that
 * could not be deleted is reported as a file ERROR.
 */
final class DeleteCompleteCallback {
	private final AudioCacheService service;
	private final String uri, path;

	DeleteCompleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void onDeleteComplete(boolean deleted) {
		if (deleted) {
			service.setCached(uri, false);
			service.setStatus(uri, CacheState.READY);
			service.broadcastDeleted(uri, path);
		} else {
			service.broadcastFileError(path);
		}
	}
}
