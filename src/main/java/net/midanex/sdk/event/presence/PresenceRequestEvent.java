/*
 * Event carrying integer presence values keyed by user id, plus a flag for whether they belong to
 * the roster. The constructor copies the given map into its own HashMap, which contains, get and
 * toString then read.
 */
package net.midanex.sdk.event.presence;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.midanex.sdk.event.Event;

/**
 * Event for the list presence request
 *
 */
public final class PresenceRequestEvent extends Event {
    /**
     * values() hands out this same map, so changes made through it show up in contains, get and
     * toString.
     */
    private final Map<String, Integer> values = new HashMap<>();
    private final boolean isRoster;

    public PresenceRequestEvent(final Map<String, Integer> values,
                                final boolean isRoster) {
        this.values.putAll(values);
        this.isRoster = isRoster;
    }

    public Map<String, Integer> values() {
        return values;
    }

    public boolean isRoster() {
        return isRoster;
    }

    public final boolean contains(final String uid) {
        return values.containsKey(uid);
    }

    public final int get(final String uid, final int unknown) {
        // Falls back only when the key is absent: with {a=3}, get("a", -1) gives 3 and get("b",
        // -1) gives -1, while a key mapped to null throws on unboxing.
        return values.containsKey(uid) ? values.get(uid) : unknown;
    }

    @Override
    public String toString() {
        return "PresenceRequestEvent{" +
                "values=" + mapToString() +
                ", isRoster=" + isRoster +
                '}';
    }

    private String mapToString() {
        final Set<Map.Entry<String, Integer>> entries = values.entrySet();
        final StringBuilder builder = new StringBuilder(entries.size() * 16);
        builder.append("{");
        boolean first = true;
        for (final Map.Entry<String, Integer> entry : entries) {
            // The flag puts a comma only between entries, so an empty map prints as {}.
            if (first) {
                first = false;
            } else {
                builder.append(", ");
            }
            builder.append(entry.getKey());
            builder.append('\u2192');
            builder.append(entry.getValue());
        }
        return builder.append("}").toString();
    }
}
