/*
 * Keeps the upload queue as numbered JPEG files in app-private storage. add() writes a picture
 * into a fresh file from newFile(), either by copying a file or by compressing a bitmap. uploads()
 * lists the folder into new Media objects on every call, so two calls give different Media
 * instances for the same file. Read and write failures are logged and swallowed, so the caller of
 * add() is never told it failed.
 */
package com.lanmezo.universal.media;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.util.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The media queue, Universal.media(). Pictures saved during a call wait as files in the app's
 * private folder "universal_media" until UploaderService uploads them; those that cannot be
 * uploaded are moved to "universal_media_failed". Each file is named after the time it was queued
 * in milliseconds, so the queue lists oldest first.
 */
public final class MediaStorage {
    private static final String TAG = "MediaStorage: ";

    public MediaStorage() {
    }

    /**
     * The queued media, oldest first. The folder is listed anew on each call.
     */
    public List<Media> uploads() {
        final File[] files = getUploadDirectory(Universal.context()).listFiles();
        final List<Media> media = new ArrayList<>();
        // listFiles() returns null when the folder does not exist yet, which yields an empty list.
        if (files != null) {
            // Files sort by their path string. This matches time order as long as the millisecond
            // names all have the same number of digits.
            Arrays.sort(files);
            for (final File file : files) {
                media.add(new Media(file));
            }
        }
        return media;
    }

    /**
     * Queues a copy of file, which stays where it is (a camera snapshot may be shared meanwhile).
     */
    public void add(final File file) {
        Trace.d(TAG + "add() " + file);
        try {
            copy(new FileInputStream(file), new FileOutputStream(newFile()));
        } catch (final IOException e) {
            Trace.e(e);
        }
    }

    /**
     * Queues bitmap as a JPEG picture at quality 100, as camera snapshots are saved.
     */
    public void add(final Bitmap bitmap) {
        Trace.d(TAG + "add() " + bitmap);
        try {
            final OutputStream out = new FileOutputStream(newFile());
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
        } catch (final IOException e) {
            Trace.e(e);
        }
    }

    public static File getFailureDirectory(final Context context) {
        return new File(context.getFilesDir(), "universal_media_failed");
    }

    private static File getUploadDirectory(final Context context) {
        return new File(context.getFilesDir(), "universal_media");
    }

    /**
     * Creates an empty file in the queue, named after the current time or, when that name is
     * taken, the first free millisecond after it.
     */
    private static File newFile() throws IOException {
        final File dir = getUploadDirectory(Universal.context());
        // The result is ignored because the folder may already exist. If it cannot be made,
        // createNewFile() throws the IOException that add() logs.
        dir.mkdirs();
        long time = System.currentTimeMillis();
        File file = new File(dir, time + ".jpg");
        // createNewFile() is atomic and returns false when the name is taken. So at time 1000, two
        // adds in the same millisecond get 1000.jpg and 1001.jpg.
        while (!file.createNewFile()) {
            file = new File(dir, ++time + ".jpg");
        }
        return file;
    }

    /**
     * Copies in to out, then closes both.
     */
    static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            // read() returns -1 only at the end of the stream. Only the bytes actually read are
            // written, since the last read may fill the buffer only partly.
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Both streams are closed here, so the caller hands them over and must not use them
            // afterwards.
            in.close();
            out.close();
        }
    }
}
