// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a subscriber method for {@link EventBus}. The method must be public and take exactly one
 * parameter, the event type it receives. It is found by reflection, hence the runtime retention.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Event {
}
