/*
 * An AsyncTask that runs once per Media. doInBackground reads the whole file into memory, checks
 * that its header decodes as an image, and returns the Metadata together with the bytes in base64.
 * The outcome goes back to the UploaderService on the main thread through exactly one of
 * onParseSuccess, onParseFail or, after cancel(), onParseCancel.
 */
package com.lanmezo.universal.media;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import com.lanmezo.universal.util.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a queued picture off the main thread: its metadata and its bytes in base64. A file that
 * does not decode as a picture, or cannot be read, gives no result and is reported as failed.
 */
class ParseMediaTask extends AsyncTask<Void, Void, ParseMediaTask.Result> {
    private static final String TAG = "ParseMediaTask: ";

    private final UploaderService service;
    private final Media media;

    ParseMediaTask(final UploaderService service, final Media media) {
        this.service = service;
        this.media = media;
    }

    @Override
    protected Result doInBackground(final Void... params) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // copy() closes both streams, so nothing is left open whichever way this method
            // returns.
            MediaStorage.copy(new FileInputStream(media.image()), bytes);
        } catch (final IOException e) {
            Trace.e(e);
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded. No pixel memory is allocated, yet the mime type and the size
        // in pixels are filled in.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new ByteArrayInputStream(bytes.toByteArray()), null, options);
        // A stream that is not a picture leaves outMimeType null and the sizes at -1, which this
        // check rejects.
        if (options.outMimeType == null || options.outWidth <= 0 || options.outHeight <= 0) {
            Trace.w(TAG + "doInBackground() not a picture: " + media);
            return null;
        }
        // size is the count of bytes read, the same bytes that are encoded below.
        final Metadata metadata = new Metadata(media.image().getName(), options.outMimeType, bytes.size(),
                options.outWidth, options.outHeight);
        // NO_WRAP keeps the base64 on one line with no line breaks; every 3 bytes become 4
        // characters.
        return new Result(metadata, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
    }

    @Override
    protected void onPostExecute(final Result result) {
        // Runs on the main thread, and only when the task was not cancelled.
        if (result != null) {
            service.onParseSuccess(media, result);
        } else {
            service.onParseFail(media);
        }
    }

    /**
     * result is what doInBackground returned, null when it found no picture.
     */
    @Override
    protected void onCancelled(final Result result) {
        service.onParseCancel(media, result);
    }

    /**
     * Couples the metadata with the encoded bytes, so both reach the service as one value.
     */
    static class Result {
        final Metadata metadata;
        final String base64;

        Result(final Metadata metadata, final String base64) {
            this.metadata = metadata;
            this.base64 = base64;
        }
    }
}
