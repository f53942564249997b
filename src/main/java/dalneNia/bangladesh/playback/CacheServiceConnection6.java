package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6 implements ServiceConnection {
	final AudioPlayerActivity audio;

	CacheServiceConnection6(AudioPlayerActivity audio) {
		this.audio = audio;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {			
		// The service is stored and marked bound before the cache file loads.
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheBound = true;
		audio.audioCacheService.loadCache("Audio50894_cache.dat");
		
		AudioPlayerActivity.readSavedPosition();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) { 
		audio.cacheBound = false;
		// On disconnect the bound flag drops and any state derived from the cache is cleared.
		AudioPlayerActivity.clearCacheState(audio);
		
		AudioPlayerActivity.readSavedPosition();
	}
};
