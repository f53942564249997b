package dalneNia.bangladesh.playback;

import android.app.Service;
import android.os.Binder;

/**
 * Binder that hands a bound client the service itself (AudioService, AudioCacheService).
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
