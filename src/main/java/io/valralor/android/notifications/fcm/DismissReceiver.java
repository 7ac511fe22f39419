/*
 * Handles a broadcast that carries a notification id. It first records the id through
 * FcmStopFilter so that it counts as stopped, then cancels the shown notification with that id.
 */
package io.valralor.android.notifications.fcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver that dismisses a notification and remembers it as stopped.
 */
public class DismissReceiver extends BroadcastReceiver {
    private static final String TAG = "DismissReceiver";
    public static final String PARAM_ID = "id";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: ");
        // A missing extra yields -1, which is then recorded and cancelled like any other id.
        stopNotification(context, intent.getIntExtra(PARAM_ID, -1));
    }

    private void stopNotification(Context context, int id){
        new FcmStopFilter(context).saveStop(id);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }
}
