// Stand-in for the unserved library "AndroidEventBus" (org.simple.eventbus): a small working replacement
// (tag-matched subscriber methods found by reflection, main-thread delivery), written from this app's calls.
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EventBus {
    private static final EventBus DEFAULT = new EventBus();
    private final Map<Object, List<Method>> subscribers = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public synchronized void register(Object subscriber) {
        if (subscribers.containsKey(subscriber)) return;
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(Subscriber.class) && m.getParameterTypes().length == 1) {
                    m.setAccessible(true);
                    methods.add(m);
                }
            }
        }
        subscribers.put(subscriber, methods);
    }

    public synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    private synchronized boolean isRegistered(Object subscriber) {
        return subscribers.containsKey(subscriber);
    }

    /** Calls every registered method whose tag equals {@code tag} and whose parameter accepts the event. */
    public void post(Object event, String tag) {
        List<Map.Entry<Object, List<Method>>> targets;
        synchronized (this) {
            targets = new ArrayList<>(subscribers.entrySet());
        }
        for (Map.Entry<Object, List<Method>> entry : targets) {
            for (Method m : entry.getValue()) {
                Subscriber s = m.getAnnotation(Subscriber.class);
                // The annotation's mode() is never read, so every subscriber runs on the main
                // thread: inline when posting from it, queued otherwise. AndroidEventBus honours
                // its POST and ASYNC modes.
                if (s.tag().equals(tag) && boxed(m.getParameterTypes()[0]).isInstance(event)) {
                    deliver(entry.getKey(), m, event);
                }
            }
        }
    }

    private void deliver(Object subscriber, Method method, Object event) {
        Runnable call = () -> {
            if (!isRegistered(subscriber)) return;
            try {
                method.invoke(subscriber, event);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) call.run();
        else mainHandler.post(call);
    }

    /** boolean -> Boolean etc., so a primitive parameter accepts its boxed event. */
    private static Class<?> boxed(Class<?> type) {
        return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0).getClass() : type;
    }
}
