/*
 * Binds the owner to the audio cache service. On connect it takes the service from the binder,
 * sets playerBound and selects this screen's cache file. On disconnect it only clears playerBound.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class CacheServiceConnectionTwo implements ServiceConnection {
   final Audio50869 owner;

    CacheServiceConnectionTwo(Audio50869 audio) {
        owner=audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires the binder to be a ServiceBinder whose service is an
        // AudioCacheService; any other type throws ClassCastException.
        owner.audioCacheService = (AudioCacheService)((ServiceBinder) service).getService();
        owner.playerBound = true;

        // Each screen selects its own file name, so its cache entries stay apart from the other
        // screen's.
        owner.audioCacheService.select("Audio50869_cache.dat");

        Log.d("Audio50869", "audio cache connected");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The service reference is not cleared, so only playerBound shows that the connection is
        // gone.
        owner.playerBound = false;
        Log.d("Audio50869", "audio cache disconnected");

        Log.d("Audio50869", "audio cache unbound");
    }
}
