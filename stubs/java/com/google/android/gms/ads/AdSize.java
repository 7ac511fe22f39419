package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdSize: a banner size in dp.
 */
public class AdSize {
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);

    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
