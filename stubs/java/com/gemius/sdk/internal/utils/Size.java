package com.gemius.sdk.internal.utils;

/**
 * Stand-in for the Gemius SDK's Size: a width and a height.
 */
public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
