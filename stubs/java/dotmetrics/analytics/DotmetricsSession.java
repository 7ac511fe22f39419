package dotmetrics.analytics;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Dotmetrics analytics SDK's DotmetricsSession: tagEvent records the event in the
 * log and in TAGGED_EVENTS, which tests read.
 */
public class DotmetricsSession {
    public static final List<String> TAGGED_EVENTS = new CopyOnWriteArrayList<>();

    public DotmetricsSession(Context context) {
    }

    public void tagEvent(String event) {
        Log.i("Dotmetrics", "tagEvent: " + event);
        TAGGED_EVENTS.add(event);
    }
}
