/*
 * Tracks the Audio50892 screen's binding to its cache service. On connect it stores the service,
 * sets isBoundAudio and selects the Audio50892_cache.dat store. On disconnect it clears the flag
 * and resets the cache state. Both paths end with the static currentPlayOrder call.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
    final Audio50892 audio;

    CacheServiceConnection4(final Audio50892 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder binder) {
        audio.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        audio.isBoundAudio = true;
        audio.cacheService.select("Audio50892_cache.dat");
        Audio50892.currentPlayOrder();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        audio.isBoundAudio = false;
        audio.resetCacheState();
        Audio50892.currentPlayOrder();
    }
}
