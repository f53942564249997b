package dalneNia.bangladesh.playback;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Host part, not the app's: plays the device's part for services in Robolectric. It creates the
 * app's real services named in the manifest, registers their binders for bindService, and hands
 * them the intents that the app starts them with (an IntentService's work runs on its own worker
 * thread, as on a phone).
 */
public final class Device {
    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private static int startId;

    private Device() {
    }

    /** Creates every service of the manifest and registers its binder. */
    public static void start() {
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        try {
            ServiceInfo[] infos = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            if (infos != null) {
                List<ServiceController<?>> controllers = new ArrayList<>();
                for (ServiceInfo info : infos) {
                    controllers.add(register(Class.forName(info.name)));
                }
                // Every binder is registered before any service is created, so a service that
                // binds another in its onCreate (AudioService binds AudioCacheService) finds it,
                // whatever the manifest's order.
                for (ServiceController<?> controller : controllers) {
                    controller.create();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service class, created (and its binder registered) when needed. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Service> T service(Class<?> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = register(cls).create().get();
        }
        return (T) service;
    }

    /** Makes the service's instance and registers its binder; it is not created yet. */
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> register(Class<?> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, cls);
        ServiceController<? extends Service> controller = Robolectric.buildService((Class<? extends Service>) cls, intent);
        Service service = controller.get();
        services.put(cls, service);
        IBinder binder = service.onBind(intent);
        bindByComponent();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
                new ComponentName(app, cls), binder);
        return controller;
    }

    /**
     * Robolectric hands a bind the binder registered for an equal intent (action included), else
     * one default binder for all services; as on a phone, a bind here finds its service by component.
     */
    @SuppressWarnings("unchecked")
    private static void bindByComponent() {
        Object shadow = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        Map<Object, Object> bindings = ReflectionHelpers.getField(shadow, "serviceConnectionDataForIntent");
        if (!(bindings instanceof ByComponent)) {
            ReflectionHelpers.setField(shadow, "serviceConnectionDataForIntent", new ByComponent(bindings));
        }
    }

    private static final class ByComponent extends HashMap<Object, Object> {
        ByComponent(Map<Object, Object> bindings) {
            super(bindings);
        }

        @Override
        public Object getOrDefault(Object key, Object fallback) {
            Intent intent = new Intent().setComponent(((Intent.FilterComparison) key).getIntent().getComponent());
            return containsKey(key) ? get(key) : super.getOrDefault(new Intent.FilterComparison(intent), fallback);
        }
    }

    /** Destroys a service and creates it anew, as the system does after it was stopped. */
    public static <T extends Service> T recreate(Class<T> cls) {
        Service old = services.remove(cls);
        if (old != null) {
            old.onDestroy();
        }
        return service(cls);
    }

    /** Hands every recorded start intent to its service; returns how many were delivered. */
    public static int deliver() {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()));
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            count++;
        }
        return count;
    }

    /** Runs services, worker threads and the main looper until nothing is left to do. */
    public static void idle() {
        for (int round = 0; round < 50; round++) {
            boolean busy = deliver() > 0;
            for (Service service : services.values().toArray(new Service[0])) {
                Looper looper = workerLooper(service);
                if (looper != null) {
                    ShadowLooper shadow = shadowOf(looper);
                    if (!shadow.isIdle()) {
                        busy = true;
                    }
                    shadow.idle();
                }
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) {
                busy = true;
            }
            main.idle();
            if (!busy) {
                return;
            }
        }
    }

    private static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
