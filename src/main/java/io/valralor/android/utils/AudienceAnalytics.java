/*
 * Reports a full-page-view event to the Gemius audience SDK, tagged with the caller's mark as the
 * "event" parameter.
 */
package io.valralor.android.utils;

import android.content.Context;
import android.text.TextUtils;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import io.valralor.android.R;

public class AudienceAnalytics {
    public static void send(Context context, String mark) {
        if (context != null) {
            String id = context.getResources().getString(R.string.gemius_audience_script_identifier);
            // An empty script identifier resource turns sending off, and exceptions from the SDK
            // are caught here so they do not reach the caller.
            if (!TextUtils.isEmpty(id)) {
                try {
                    AudienceEvent audience = new AudienceEvent(context);
                    audience.setScriptIdentifier(id);
                    audience.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
                    audience.addExtraParameter("event", mark);
                    audience.sendEvent();
                } catch (Exception ignore) {
                }
            }
        }
    }
}
