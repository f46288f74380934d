package com.lanmezo.universal.media;

import java.io.File;

/**
 * One picture queued for upload: a file in the queue folder of MediaStorage. Compared by identity.
 */
public class Media {
    private File image;

    Media(final File image) {
        this.image = image;
    }

    public File image() {
        return image;
    }

    public long lengthInBytes() {
        return image.length();
    }

    /**
     * Moves the file into dir under the same name, which takes it out of the queue.
     */
    void moveTo(final File dir) {
        final File target = new File(dir, image.getName());
        if (dir.mkdirs() || dir.isDirectory()) {
            if (image.renameTo(target)) {
                image = target;
            }
        }
    }

    void delete() {
        image.delete();
    }

    @Override
    public String toString() {
        return "Media{image=" + image + '}';
    }
}
