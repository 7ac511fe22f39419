/*
 * Tags a new Dotmetrics session with the given screen name, doing nothing on a null context.
 */
package io.valralor.android.utils;

import android.content.Context;

import dotmetrics.analytics.DotmetricsSession;

public class DotMetricsAnalytics {
    public static void send(Context context, String screenName) {
        if (context != null) {
            DotmetricsSession dotMetrics = new DotmetricsSession(context);
            dotMetrics.tagEvent(screenName);
        }
    }
}
