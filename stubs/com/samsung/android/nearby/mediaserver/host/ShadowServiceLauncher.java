package com.samsung.android.nearby.mediaserver.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (Robolectric shadow of the system's service handling): Robolectric only records
 * startService and bindService. Here, as on a device, startService of an intent that resolves to
 * a service of this app creates that service once and delivers the start; bindService hands over
 * the running service's binder (creating it first only with BIND_AUTO_CREATE).
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowServiceLauncher extends ShadowContextImpl {
    private static final Map<String, ServiceController<? extends Service>> sRunning = new HashMap<>();
    private static int sStartId = 0;

    /** Ends every running service, as the system does when the process goes. */
    public static void destroyAll() {
        for (ServiceController<? extends Service> controller : sRunning.values()) {
            controller.destroy();
        }
        sRunning.clear();
    }

    /** The running instance of a service class, or null. */
    public static <T extends Service> T getService(Class<T> cls) {
        ServiceController<? extends Service> controller = sRunning.get(cls.getName());
        return controller == null ? null : cls.cast(controller.get());
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        ServiceController<? extends Service> controller = launch(intent, true);
        if (controller != null) {
            // Start IDs come from one counter shared by all services, unlike Android, which
            // numbers starts per service, so a first start may not get 1; flags are always 0.
            controller.withIntent(intent).startCommand(0, ++sStartId);
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        ServiceController<? extends Service> controller =
                launch(intent, (flags & Context.BIND_AUTO_CREATE) != 0);
        if (controller != null) {
            Service service = controller.get();
            // onBind runs on every bindService here, while Android calls it once per distinct
            // intent and reuses the binder.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(service, service.getClass()), service.onBind(intent));
        }
        return super.bindService(intent, conn, flags);
    }

    private static ServiceController<? extends Service> launch(Intent intent, boolean create) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null) {
            return null;
        }
        String name = info.serviceInfo.name;
        ServiceController<? extends Service> controller = sRunning.get(name);
        if (controller == null && create) {
            try {
                Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
                controller = Robolectric.buildService(cls, intent).create();
                sRunning.put(name, controller);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return controller;
    }
}
