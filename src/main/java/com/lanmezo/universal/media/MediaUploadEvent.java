/*
 * Immutable Event subclass pairing one Media with its parsed Metadata and a Status. Its toString()
 * names the media and the status but leaves out the metadata.
 */
package com.lanmezo.universal.media;

import net.midanex.sdk.event.Event;

/**
 * Posted by UploaderService as each queued media is uploaded.
 */
public class MediaUploadEvent extends Event {

    public enum Status {
        /**
         * Read, and being sent.
         */
        UPLOADING,
        /**
         * Received by the server; the file is deleted.
         */
        SUCCESS,
        /**
         * Unreadable, or refused by the server or the sign-in; the file is moved to the failure
         * folder.
         */
        FAILURE,
        /**
         * Not sent: the server or the sign-in could not be reached. The file stays queued for the
         * next start.
         */
        RESCHEDULED,
        /**
         * Reading was stopped because the uploader stopped.
         */
        CANCELLED
    }

    private final Media media;
    private final Metadata metadata;
    private final Status status;

    /**
     * metadata is null when the media could not be read.
     */
    public MediaUploadEvent(final Media media, final Metadata metadata, final Status status) {
        // All three values are stored as given. Nothing here checks them for null or checks that
        // metadata and status agree.
        this.media = media;
        this.metadata = metadata;
        this.status = status;
    }

    public Media media() {
        return media;
    }

    public Metadata metadata() {
        return metadata;
    }

    public Status status() {
        return status;
    }

    @Override
    public String toString() {
        return "MediaUploadEvent{media=" + media + ", status=" + status + '}';
    }
}
