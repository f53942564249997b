/*
 * Connects Audio50951 to the cache service. On connect it stores the service, sets cacheBound and
 * loads this screen's cache file. On disconnect it clears both the flag and the reference, so code
 * reading audioCacheService must check for null afterwards.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class CacheServiceConnection22 implements ServiceConnection {
	final Audio50951 audio;

	CacheServiceConnection22(Audio50951 audio) {
		this.audio = audio;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {			
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheBound = true;
		audio.audioCacheService.loadCache("Audio50951_cache.dat");
		
		Log.d("Audio50951", "audio cache connected");
	}

	@Override
	public void onServiceDisconnected(ComponentName className) { 
		audio.cacheBound = false;
		audio.audioCacheService = null;
		
		Log.d("Audio50951", "audio cache disconnected");
	}
};
