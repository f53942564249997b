package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7 implements ServiceConnection {
    final Audio50952 audio;

    CacheServiceConnection7(Audio50952 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        audio.cacheServiceBound = true;
        // Every connection selects the same file name, so the choice is made again after each
        // rebind.
        audio.audioCacheService.select("Audio50952_cache.dat");
        Audio50952.access$4800();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is cleared; audioCacheService still refers to the old service.
        audio.cacheServiceBound = false;
        Audio50952.access$7800(audio);
        Audio50952.access$4800();
    }
}
