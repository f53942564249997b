package dalneNia.bangladesh.playback;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache given in EXTRA_AUDIO_CACHE to the app's file EXTRA_FILENAME on its worker
 * thread, then broadcasts SAVED, or ERROR when it cannot be written, with the file name.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		String action = "dalneNia.bangladesh.AudioCacheSaver.broadcast.SAVED";
		try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
			out.write(cache.toBytes());
		} catch (IOException e) {
			action = "dalneNia.bangladesh.AudioCacheSaver.broadcast.ERROR";
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(broadcast);
	}
}
