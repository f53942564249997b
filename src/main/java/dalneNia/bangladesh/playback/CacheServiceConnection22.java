package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection22 implements ServiceConnection {
	final AudioPlayerActivityAlt audio;

	CacheServiceConnection22(AudioPlayerActivityAlt audio) {
		this.audio = audio;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {			
		// The service is stored and marked bound before its cache file is loaded.
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheBound = true;
		audio.audioCacheService.loadCache("Audio50951_cache.dat");
		
		AudioPlayerActivityAlt.readSavedPosition();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) { 
		audio.cacheBound = false;
		// On disconnect the bound flag drops and the cache-derived state is cleared.
		AudioPlayerActivityAlt.clearCacheState(audio);
		
		AudioPlayerActivityAlt.readSavedPosition();
	}
};
