/*
 * Links the cache service to Audio50894. On connect it stores the service, raises
 * serviceAvailable, loads the cache from "Audio50894_cache.dat" and calls getPlaylistMode. On
 * disconnect it lowers the flag, repopulates the list view and calls getPlaylistMode again.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection8 implements ServiceConnection {
    final Audio50894 activity;

    CacheServiceConnection8(Audio50894 parent) {
        this.activity = parent;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService; any other type
        // throws ClassCastException here.
        activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.serviceAvailable = true;
        activity.cacheService.loadCache("Audio50894_cache.dat");
        activity.getPlaylistMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // The cacheService field keeps its old reference; only serviceAvailable records that the
        // service is gone.
        activity.serviceAvailable = false;
        activity.populateList(activity.getListView());
        activity.getPlaylistMode();
    }
}
