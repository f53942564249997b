/*
 * Links the cache service to Audio92949. On connect it stores the service, sets cacheServiceBound,
 * loads "Audio92949_cache.dat" and calls getPlaylistMode. On disconnect it clears the flag,
 * rebuilds the list view through updateListView and calls getPlaylistMode again.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class LegacyCacheServiceConnection implements ServiceConnection {
    final Audio92949 activity;

    LegacyCacheServiceConnection(Audio92949 parent) {
        this.activity = parent;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioCacheService, or this cast throws
        // ClassCastException.
        AudioCacheService ifc = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.cacheService = ifc;
        this.activity.cacheServiceBound = true;
        this.activity.cacheService.loadCache("Audio92949_cache.dat");
        this.activity.getPlaylistMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // cacheService keeps its reference; only cacheServiceBound marks the disconnect.
        this.activity.cacheServiceBound = false;
        this.activity.updateListView(this.activity.getListView());
        this.activity.getPlaylistMode();
    }
}
