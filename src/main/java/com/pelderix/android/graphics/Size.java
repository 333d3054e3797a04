package com.pelderix.android.graphics;

/**
 * An immutable width and height pair.
 */
public class Size {

    public final int width;

    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
