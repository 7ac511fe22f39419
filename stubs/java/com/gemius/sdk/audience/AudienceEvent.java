package com.gemius.sdk.audience;

import android.content.Context;
import android.net.Uri;

import com.gemius.sdk.internal.communication.HTTPClient;
import com.gemius.sdk.internal.utils.SDKLog;
import com.gemius.sdk.internal.utils.Utils;

import java.net.URL;
import java.util.Map;

import analytics.events.QueuedEvent;

/**
 * Stand-in for the Gemius audience SDK's AudienceEvent: sendEvent sends the event as one HTTP GET
 * hit, HOST + "/_/hit?id=<script identifier>&et=<event type>&ts=<time>&<extra key>=<value>...",
 * on a background thread. HOST is the system property gemius.audience.host, else
 * https://audience.example.
 */
public class AudienceEvent extends BaseEvent {
    public static final String DEFAULT_HOST = "https://audience.example";
    public transient Context context;

    public AudienceEvent(Context context) {
        this.context = context;
    }

    public void sendEvent() {
        // The hit is built from a copy made now, so later changes to this event do not reach it.
        final QueuedEvent queued = new QueuedEvent(this);
        final HTTPClient client = new HTTPClient(context);
        new Thread(() -> {
            String url = hitUrl(queued.event, queued.timestamp);
            try {
                Utils.closeQuietly(client.get(new URL(url)));
                SDKLog.d("Audience", "hit sent: " + url);
            } catch (Exception e) {
                SDKLog.w("Audience hit failed: " + url, e);
            }
        }).start();
    }

    public static String hitUrl(BaseEvent event, long timestamp) {
        Uri.Builder builder = Uri.parse(System.getProperty("gemius.audience.host", DEFAULT_HOST) + "/_/hit").buildUpon()
                .appendQueryParameter("id", event.scriptIdentifier)
                .appendQueryParameter("et", String.valueOf(event.eventType))
                .appendQueryParameter("ts", String.valueOf(timestamp));
        for (Map.Entry<String, String> parameter : event.extraParameters.entrySet()) {
            builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        return builder.build().toString();
    }
}
