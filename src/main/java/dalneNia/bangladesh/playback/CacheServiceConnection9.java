/*
 * Stores the bound AudioCacheService on an Audio99197, sets serviceBound, and selects the cache
 * file Audio99197_cache.dat. On disconnect it clears both the flag and the reference.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

//Gets the cache service binder on bind.
final class CacheServiceConnection9 implements ServiceConnection {
        private final Audio99197 audio;

        CacheServiceConnection9(Audio99197 newAudio) {
            audio = newAudio;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The casts expect the binder to be a ServiceBinder whose service is an
            // AudioCacheService.
            audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            audio.serviceBound = true;
            // The cache file is selected right after the service is stored, before any later call
            // through this connection uses it.
            audio.cacheService.select("Audio99197_cache.dat");
            audio.getRepeatMode();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audio.serviceBound = false;
            // serviceBound is already false when the cache service is let go.
            audio.cacheService = null;
            audio.getRepeatMode();
        }
    }
