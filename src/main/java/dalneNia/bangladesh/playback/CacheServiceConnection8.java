package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection8 implements ServiceConnection {
    final Audio92883 activity;

    CacheServiceConnection8(Audio92883 parent) {
        this.activity = parent;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The file name carries this activity's name, so each activity reads its own cache file.
        activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;
        activity.cacheService.loadCache("Audio92883_cache.dat");
        Audio92883.access$4800();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared here; the cacheService field keeps its reference.
        activity.cacheServiceBound = false;
        Audio92883.access$7800(activity);
        Audio92883.access$4800();
    }
}
