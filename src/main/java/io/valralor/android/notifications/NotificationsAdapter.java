package io.valralor.android.notifications;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;

/**
 * This is an integration layer between app and google cloud messaging.
 * Keeps the global push notification status and subscribes to the default topics.
 */
public class NotificationsAdapter {

    public static final int STATUS_DISABLED = 0;
    public static final int STATUS_ENABLED = 1;

    private static NotificationsAdapter instance;

    private final Context context;

    /**
     * The first call fixes the instance for the process; the application context is kept so no
     * activity is held by the static field.
     */
    public static NotificationsAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationsAdapter(context.getApplicationContext());
        }
        return instance;
    }

    private NotificationsAdapter(Context context) {
        this.context = context;
        // Firebase must be initialized before the topic subscriptions below are issued.
        FirebaseApp.initializeApp(context);
        subscribeToDefaultTopics();
    }

    /**
     * we have two ordinary topics that should always be on if push is enabled
     */
    private void subscribeToDefaultTopics() {
        if (areNotificationsEnabled()) {
            NotificationTopicSubscriber.subscribeToNews();
            NotificationTopicSubscriber.subscribeToBreakingNews();
        }
    }

    public void togglePushNotifications(boolean turnOn) {
        // Only the stored flag changes here; current topic subscriptions are left as they are.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("gcm status", turnOn ? STATUS_ENABLED : STATUS_DISABLED).apply();
    }

    public int checkStatus() {
        // With nothing stored the status reads as enabled, so push is on until the user turns it
        // off.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("gcm status", STATUS_ENABLED);
    }

    public boolean areNotificationsEnabled() {
        return checkStatus() == STATUS_ENABLED;
    }
}
