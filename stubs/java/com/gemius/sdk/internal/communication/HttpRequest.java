package com.gemius.sdk.internal.communication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gemius.sdk.internal.utils.SDKLog;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stand-in for the Gemius SDK's HttpRequest: a GET whose URL and parsing a subclass gives
 * (createUrl, parseResponse), run by execute through an HTTPClient on a background thread, with
 * the answer or the failure handed to the listener on the main thread.
 */
public abstract class HttpRequest<T> {
    public final HTTPClient client;

    public HttpRequest(HTTPClient client) {
        this.client = client;
    }

    public abstract URL createUrl(Context context) throws RequestException, MalformedURLException;

    public abstract T parseResponse(InputStream responseStream) throws RequestException;

    public interface Listener<T> {
        void onResponse(T response);

        void onError(Throwable error);
    }

    public void execute(final Context context, final Listener<T> listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                URL url = createUrl(context);
                SDKLog.d("HttpRequest", "GET " + url);
                final T response = parseResponse(client.get(url));
                main.post(() -> listener.onResponse(response));
            } catch (final Exception e) {
                main.post(() -> listener.onError(e));
            }
        }).start();
    }
}
