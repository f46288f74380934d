/*
 * Immutable picture description that Gson serializes under the keys given by @SerializedName, so
 * renaming a Java field does not change the JSON. size counts the bytes read, and width and height
 * are in pixels.
 */
package com.lanmezo.universal.media;

import com.google.gson.annotations.SerializedName;

/**
 * What the upload says about its picture, read from the file by ParseMediaTask.
 */
public class Metadata {
    @SerializedName("name")
    final String name;
    @SerializedName("type")
    final String type;
    @SerializedName("size")
    final long size;
    @SerializedName("width")
    final int width;
    @SerializedName("height")
    final int height;

    Metadata(final String name, final String type, final long size, final int width, final int height) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.width = width;
        this.height = height;
    }
}
