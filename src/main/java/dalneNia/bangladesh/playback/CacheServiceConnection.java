package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the AudioCacheService.
 * 
 */
final class CacheServiceConnection implements ServiceConnection {

    final Audio50827 audio;

    CacheServiceConnection(final Audio50827 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        // Once bound, the service selects the activity's cache file by name. cacheBound tells
        // other code the service can be used.
        this.audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.audio.cacheBound = true;
        this.audio.audioCacheService.select("Audio50827_cache.dat");
        Audio50827.getCurrentPlaylistKey();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        // On disconnect, the bound flag and the cache state are both cleared.
        this.audio.cacheBound = false;
        Audio50827.clearCacheState(this.audio);
        Audio50827.getCurrentPlaylistKey();
    }
}
