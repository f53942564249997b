/*
 * Binds an Audio50892 activity to its AudioCacheService. On connect it stores the service, sets
 * cacheBound and selects the cache file "Audio50892_cache.dat"; on disconnect it only clears
 * cacheBound. Both events are logged under the Audio50892 tag.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Connection to the AudioCacheService.
 * 
 */
final class CacheServiceConnection implements ServiceConnection {

    final Audio50892 audio;

    CacheServiceConnection(final Audio50892 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        this.audio.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.audio.cacheBound = true;
        // select runs on every connect, so a reconnected service is pointed at the same file
        // again.
        this.audio.cacheService.select("Audio50892_cache.dat");
        Log.d("Audio50892", "audio cache connected");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        // On disconnect, the bound flag is cleared; cacheService keeps its last reference.
        this.audio.cacheBound = false;
        Log.d("Audio50892", "audio cache disconnected");
        Log.d("Audio50892", "audio cache unbound");
    }
}
