// Stand-in for the unserved library "flyingpigeon" (com.flyingpigeon.library): a small working replacement
// (an in-process service registry reached through a ContentProvider), written from this app's calls.
package com.flyingpigeon.library;

import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the published service objects of this process. */
public final class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();
    private final List<Object> services = new CopyOnWriteArrayList<>();

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public void publish(Object service) {
        if (!services.contains(service)) services.add(service);
    }

    /** Runs {@code name(extras)} on the first published service that has that public method. */
    Bundle call(String name, Bundle extras) {
        for (Object service : services) {
            Method m;
            try {
                m = service.getClass().getMethod(name, Bundle.class);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                Object result = m.invoke(service, extras);
                return result instanceof Bundle ? (Bundle) result : null;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("service call " + name + " failed", e);
            }
        }
        return null;
    }
}
