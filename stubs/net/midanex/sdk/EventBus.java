// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.midanex.sdk.event.util.DeadEvent;
import net.midanex.sdk.event.util.ExceptionEvent;
import net.midanex.sdk.util.Logger;

/**
 * The engine's event bus, from {@link Rtcc#bus()}.
 * <p>A subscriber's public methods annotated {@link Event} with exactly one parameter (inherited
 * ones included) receive every posted event whose class is assignable to that parameter.
 * Delivery is on the main thread: synchronous when post is called there, otherwise queued on the
 * main looper. An event posted from a handler is delivered before that post returns.
 * <p>An event nobody takes is posted again wrapped in a {@link DeadEvent}, except a DeadEvent.
 * A handler that throws an Exception gets an {@link ExceptionEvent} posted, except an
 * ExceptionEvent handler, which is only logged. Only event.Event subclasses can be wrapped, so
 * any other object is logged in both cases.
 */
public final class EventBus {

    private static final Logger log = Logger.ENGINE;

    /**
     * Registered subscribers in registration order, compared by identity. Guarded by itself.
     */
    private final List<Subscriber> subscribers = new ArrayList<>();

    /**
     * Annotated methods per subscriber class, looked up once. Guarded by subscribers.
     */
    private final Map<Class<?>, List<Method>> methodsByClass = new HashMap<>();

    /**
     * Created on the first post from another thread.
     */
    private Handler mainHandler;

    EventBus() {
    }

    /**
     * Registering an object that is already registered does nothing.
     */
    public void register(final Object subscriber) {
        if (subscriber == null) {
            throw new NullPointerException("subscriber");
        }
        synchronized (subscribers) {
            if (indexOf(subscriber) >= 0) {
                return;
            }
            final Class<?> type = subscriber.getClass();
            List<Method> methods = methodsByClass.get(type);
            if (methods == null) {
                methods = findMethods(type);
                methodsByClass.put(type, methods);
            }
            subscribers.add(new Subscriber(subscriber, methods));
        }
    }

    /**
     * Unregistering an object that is not registered, or null, does nothing. An event being
     * delivered when this is called no longer reaches the object.
     */
    public void unregister(final Object subscriber) {
        synchronized (subscribers) {
            final int index = indexOf(subscriber);
            if (index >= 0) {
                subscribers.remove(index);
            }
        }
    }

    public void post(final Object event) {
        if (event == null) {
            throw new NullPointerException("event");
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(event);
            return;
        }
        synchronized (this) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(event);
            }
        });
    }

    private void dispatch(final Object event) {
        final Class<?> eventClass = event.getClass();
        final Subscriber[] snapshot;
        synchronized (subscribers) {
            snapshot = subscribers.toArray(new Subscriber[subscribers.size()]);
        }

        boolean delivered = false;
        for (final Subscriber subscriber : snapshot) {
            for (final Method method : subscriber.methods) {
                if (!method.getParameterTypes()[0].isAssignableFrom(eventClass)) {
                    continue;
                }
                // An earlier handler may have unregistered this subscriber.
                if (!isRegistered(subscriber.target)) {
                    break;
                }
                delivered = true;
                invoke(subscriber.target, method, event);
            }
        }

        if (!delivered) {
            onDead(event);
        }
    }

    private void invoke(final Object target, final Method method, final Object event) {
        try {
            method.invoke(target, event);
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof Error) {
                // Errors, test assertions included, are not the bus's to swallow.
                throw (Error) cause;
            }
            if (event instanceof ExceptionEvent || !(event instanceof net.midanex.sdk.event.Event)) {
                log.e("Subscriber " + method + " threw on " + event, cause);
            } else {
                dispatch(new ExceptionEvent<>((Exception) cause,
                        (net.midanex.sdk.event.Event) event, method, target));
            }
        } catch (IllegalAccessException e) {
            log.e("Subscriber " + method + " is not accessible", e);
        }
    }

    private void onDead(final Object event) {
        if (event instanceof DeadEvent) {
            // An ExceptionEvent nobody took is logged, so the exception is not lost silently.
            final Object wrapped = ((DeadEvent<?>) event).event();
            if (wrapped instanceof ExceptionEvent) {
                final ExceptionEvent<?, ?> exceptionEvent = (ExceptionEvent<?, ?>) wrapped;
                log.e("Subscriber " + exceptionEvent.method() + " threw on "
                        + exceptionEvent.event(), exceptionEvent.exception());
            }
            return;
        }
        if (event instanceof net.midanex.sdk.event.Event) {
            dispatch(new DeadEvent<>((net.midanex.sdk.event.Event) event));
        } else {
            log.w("No subscriber for " + event);
        }
    }

    private boolean isRegistered(final Object target) {
        synchronized (subscribers) {
            return indexOf(target) >= 0;
        }
    }

    /**
     * Callers hold the subscribers lock.
     */
    private int indexOf(final Object target) {
        for (int i = 0; i < subscribers.size(); i++) {
            if (subscribers.get(i).target == target) {
                return i;
            }
        }
        return -1;
    }

    private static List<Method> findMethods(final Class<?> type) {
        final List<Method> methods = new ArrayList<>();
        // getMethods lists public methods, inherited ones included. Bridge methods may carry a
        // copy of the annotation, so they are skipped to avoid a double delivery.
        for (final Method method : type.getMethods()) {
            if (method.isAnnotationPresent(Event.class)
                    && method.getParameterTypes().length == 1
                    && !method.isBridge()
                    && !method.isSynthetic()) {
                try {
                    // A public method of a non-public class still needs this to be invoked.
                    method.setAccessible(true);
                } catch (SecurityException e) {
                    log.w("Cannot make " + method + " accessible: " + e);
                }
                methods.add(method);
            }
        }
        return methods;
    }

    private static final class Subscriber {
        private final Object target;
        private final List<Method> methods;

        private Subscriber(final Object target, final List<Method> methods) {
            this.target = target;
            this.methods = methods;
        }
    }
}
