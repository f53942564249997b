/*
 * Binds the owner to the audio cache service. On connect it takes the service from the binder,
 * sets audioReady and selects this screen's cache file. On disconnect it only clears audioReady.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class CacheServiceConnection3 implements ServiceConnection {
   final Audio50868 owner;

    CacheServiceConnection3(Audio50868 audio) {
        owner=audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires the binder to be a ServiceBinder whose service is an
        // AudioCacheService; any other type throws ClassCastException.
        owner.audioCacheService = (AudioCacheService)((ServiceBinder) service).getService();
        owner.audioReady = true;

        // Each screen selects its own file name, so its cache entries stay apart from the other
        // screen's.
        owner.audioCacheService.select("Audio50868_cache.dat");

        Log.d("Audio50868", "audio cache connected");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The service reference is not cleared, so only audioReady shows that the connection is
        // gone.
        owner.audioReady = false;
        Log.d("Audio50868", "audio cache disconnected");

        Log.d("Audio50868", "audio cache unbound");
    }
}
