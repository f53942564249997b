/*
 * Connects Podcast10119 to its AudioCacheService: on connect it takes the service from the binder,
 * marks it bound, selects the cache file and re-reads the play mode; on disconnect it clears the
 * bound flag and re-reads the play mode again.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {
    final Podcast10119 audio;

    AudioCacheServiceConnection(Podcast10119 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or either cast
        // throws ClassCastException.
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        audio.audioCacheBound = true;
        audio.audioCacheService.select("Podcast10119_cache.dat");
        audio.getPlayMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        audio.audioCacheBound = false;
        audio.getPlayMode();
    }
}
