/*
 * Wraps one queue file and follows it when it is moved or deleted. moveTo() repoints the File, and
 * delete() remembers the file's size so lengthInBytes() can still answer afterwards.
 */
package com.lanmezo.universal.media;

import java.io.File;

/**
 * One picture queued for upload: a file in the queue folder of MediaStorage. Compared by identity.
 */
public class Media {
    private File image;
    private long deletedLength;

    Media(final File image) {
        this.image = image;
    }

    public File image() {
        return image;
    }

    /**
     * The size the picture has, or had when it was deleted after its upload.
     */
    public long lengthInBytes() {
        return image.exists() ? image.length() : deletedLength;
    }

    /**
     * Moves the file into dir under the same name, which takes it out of the queue.
     */
    void moveTo(final File dir) {
        final File target = new File(dir, image.getName());
        // mkdirs() returns false for a folder that already exists, so isDirectory() covers that
        // case. If either the folder or the rename fails, image keeps pointing at the queued file.
        if (dir.mkdirs() || dir.isDirectory()) {
            if (image.renameTo(target)) {
                image = target;
            }
        }
    }

    void delete() {
        deletedLength = image.length();
        image.delete();
    }

    @Override
    public String toString() {
        return "Media{image=" + image + '}';
    }
}
