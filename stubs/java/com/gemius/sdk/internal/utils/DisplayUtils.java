package com.gemius.sdk.internal.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Stand-in for the Gemius SDK's DisplayUtils: the screen size and pixel to dp conversion, from the
 * context's display metrics.
 */
public class DisplayUtils {

    public enum Unit {
        DP
    }

    public static Size pxToDp(Context context, Size px) {
        float density = context.getResources().getDisplayMetrics().density;
        return new Size(Math.round(px.getWidth() / density), Math.round(px.getHeight() / density));
    }

    public static Size getDisplaySize(Context context, Unit unit) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return pxToDp(context, new Size(metrics.widthPixels, metrics.heightPixels));
    }
}
