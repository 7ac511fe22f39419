/*
 * Registers the app's notification channels with the system and exposes their fixed ids. The
 * default channel is always created, while the offline and live channels are created only when
 * their boolean resources are true. Every channel gets default importance and an empty
 * description. Below Android O nothing is registered, but the id getters still return the same
 * values.
 */
package io.valralor.android.notifications.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import io.valralor.android.App;
import io.valralor.android.R;

/**
 * Creates the notification channels used by the app.
 */

public class NotificationChannels {

    private static final String DEFAULT_CHANNEL_ID = "main";
    private static final String OFFLINE_CHANNEL_ID = "offline";
    private static final String LIVE_CHANNEL_ID = "live";

    public static void createNotificationChannels(Context context) {
        createNotificationChannel(context, getDefaultChannelId(), getDefaultChannelName(context), "", false);
        // The flags are read from App.INSTANCE resources, not from the passed context, so
        // App.INSTANCE must already be set when this runs.
        if(App.INSTANCE.getResources().getBoolean(R.bool.save_support)) {
            createNotificationChannel(context, getOfflineChannelId(), getOfflineChannelName(context), "", false);
        }
        if(App.INSTANCE.getResources().getBoolean(R.bool.push_notifications_custom_live_enabled)) {
            createNotificationChannel(context, getLiveChannelId(), getLiveChannelName(context), "", true);
        }
    }

    private static String getDefaultChannelName(Context context) {
        return context.getString(R.string.app_name);
    }

    private static String getOfflineChannelName(Context context) {
        return context.getString(R.string.download);
    }


    private static void createNotificationChannel(Context context, String id, String name, String description, boolean isLive) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            // The live channel neither vibrates nor plays a sound. Once a channel exists, the
            // system keeps its sound and vibration settings, so later changes here do not reach
            // existing installs.
            if (isLive) {
                channel.enableVibration(false);
                channel.setSound(null, null);
            }
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static String getDefaultChannelId() {
        return DEFAULT_CHANNEL_ID;
    }

    public static String getOfflineChannelId() {
        return OFFLINE_CHANNEL_ID;
    }

    public static String getLiveChannelId() {
        return LIVE_CHANNEL_ID;
    }

    /**
     * This name is a fixed string, unlike the other two channel names, which come from string
     * resources.
     */
    private static String getLiveChannelName(Context context) {
        return "Live";
    }
}
