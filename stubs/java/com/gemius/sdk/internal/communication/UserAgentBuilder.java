package com.gemius.sdk.internal.communication;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * Stand-in for the Gemius SDK's UserAgentBuilder: the user agent of the system WebView, used by
 * the ad WebView and the SDK's HTTP requests.
 */
public class UserAgentBuilder {

    public static String getUserAgentMainThread(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }
}
