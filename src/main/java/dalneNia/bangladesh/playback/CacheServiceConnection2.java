/*
 * Connects Audio50863 to the cache service. On connect it stores the service, sets playerReady and
 * loads this screen's cache file. On disconnect it clears playerReady and refreshes the list view,
 * and the service reference stays set.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
	final Audio50863 audio;

	CacheServiceConnection2(Audio50863 audio) {
		this.audio = audio;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {			
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.playerReady = true;
		audio.audioCacheService.loadCache("Audio50863_cache.dat");
		
		audio.getPlaylistMode();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) { 
		audio.playerReady = false;
		audio.refreshList(audio.getListView());
		
		audio.getPlaylistMode();
	}
};
