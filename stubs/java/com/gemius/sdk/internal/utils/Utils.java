package com.gemius.sdk.internal.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Gemius SDK's Utils: opening a URL outside the app, reading a stream as UTF-8
 * text, closing quietly and toString helpers.
 */
public class Utils {

    public static void sendOpenUrlIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SDKLog.w("No activity opens " + url, e);
        }
    }

    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /**
     * Appends ", name='value'" when value is not null.
     */
    public static void toStringAppend(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(", ").append(name).append("='").append(value).append('\'');
        }
    }
}
