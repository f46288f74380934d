/*
 * Enumerates five presence states; each constant's ordinal() equals the number beside it, so
 * reordering changes those values.
 */
package com.lanmezo.universal.internal.api;

public enum Presence {
    OFFLINE, // 0
    ONLINE, // 1
    INCALL, // 2
    AWAY, // 3
    SIPOK       // 4
}
