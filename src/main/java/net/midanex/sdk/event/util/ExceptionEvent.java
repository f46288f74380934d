/*
 * Immutable event bundling an exception with the event, the reflective Method and the target
 * object involved, all stored as given. The type parameters let callers get the exception and
 * event back through typed accessors without casting.
 */
package net.midanex.sdk.event.util;

import java.lang.reflect.Method;

import net.midanex.sdk.event.Event;

/**
 * Exception event.
 * <br/>Holds an exception together with the event, method and target involved.
 *
 */
public final class ExceptionEvent<E1 extends Exception, E2 extends Event> extends Event {
    private final E1 exception;
    private final E2 event;
    private final Method method;
    private final Object target;

    public ExceptionEvent(final E1 exception,
                          final E2 event,
                          final Method method,
                          final Object target) {
        this.exception = exception;
        this.event = event;
        this.method = method;
        this.target = target;
    }

    public E1 exception() {
        return exception;
    }

    public E2 event() {
        return event;
    }

    public Method method() {
        return method;
    }

    public Object target() {
        return target;
    }

    @Override
    public String toString() {
        // Calls method.toGenericString(), so a null method throws NullPointerException here, while
        // a null exception, event or target prints as null.
        return "ExceptionEvent{" +
                "exception=" + exception +
                ", event=" + event +
                ", method=" + method.toGenericString() +
                ", target=" + target +
                '}';
    }
}
