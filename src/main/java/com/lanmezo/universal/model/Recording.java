/*
 * Plain mutable holder: id starts null and started starts false until the owner sets them.
 */
package com.lanmezo.universal.model;

/**
 * The server-side record of the call's recording: its id once created, and whether the recording
 * has started.
 */
public final class Recording {
    public String id;
    public boolean started;
}
