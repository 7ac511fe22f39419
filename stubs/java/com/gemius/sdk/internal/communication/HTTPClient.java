package com.gemius.sdk.internal.communication;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the Gemius SDK's HTTPClient: a plain HTTP GET with HttpURLConnection that sends the
 * WebView's user agent. Call it off the main thread.
 */
public class HTTPClient {
    public final String userAgent;

    public HTTPClient(Context context) {
        userAgent = UserAgentBuilder.getUserAgentMainThread(context);
    }

    /**
     * Returns the response body; a status of 400 or more is an IOException.
     */
    public InputStream get(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " from " + url);
        }
        return connection.getInputStream();
    }
}
