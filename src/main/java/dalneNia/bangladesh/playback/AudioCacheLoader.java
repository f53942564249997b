package dalneNia.bangladesh.playback;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the cache from the app's file EXTRA_FILENAME on its worker thread and broadcasts it as
 * LOADED (EXTRA_AUDIO_CACHE), or ERROR when the file cannot be read. A file not written yet is an
 * empty cache.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent broadcast = new Intent("dalneNia.bangladesh.AudioCacheLoader.broadcast.LOADED");
		try {
			File file = getFileStreamPath(fileName);
			broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, file.exists()
					? AudioCacheMap.fromBytes(Files.readAllBytes(file.toPath())) : new AudioCacheMap());
		} catch (IOException | RuntimeException e) {
			broadcast.setAction("dalneNia.bangladesh.AudioCacheLoader.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(broadcast);
	}
}
