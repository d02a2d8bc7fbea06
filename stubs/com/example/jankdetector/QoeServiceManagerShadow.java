package com.example.jankdetector;

import android.os.IBinder;
import android.os.ServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the phone's service manager where the vendor's services are listed: Robolectric's
 * own ShadowServiceManager cannot publish a Binder by name. ServiceManager.addService publishes
 * one, getService and checkService find it, and the stock services stay as they were.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class QoeServiceManagerShadow extends ShadowServiceManager {
    static final Map<String, IBinder> extra = new ConcurrentHashMap<>();

    @Implementation
    protected static IBinder getService(String name) {
        IBinder binder = extra.get(name);
        return binder != null ? binder : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        return getService(name);
    }

    @Implementation
    protected static void addService(String name, IBinder service) {
        extra.put(name, service);
    }

    @Resetter
    public static synchronized void reset() {
        extra.clear();
        ShadowServiceManager.reset();
    }
}
