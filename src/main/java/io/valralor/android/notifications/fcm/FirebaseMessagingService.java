/*
 * Turns each incoming push message into a call to NotificationPresenter.showNotification. The
 * fields are read from one of two layouts, chosen by whether the message carries a notification
 * payload. Any exception while doing so is recorded in Crashlytics and not rethrown.
 */
package io.valralor.android.notifications.fcm;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;

import io.valralor.android.notifications.NotificationPresenter;

/***
 * Receives push messages and hands them over to the notification presenter.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    public FirebaseMessagingService() {
    }


    @Override
    public void onDeletedMessages() {
        // The event is only logged, and nothing is fetched again here.
        FirebaseCrashlytics.getInstance().log("onDeletedMessages");
    }

    @Override
    public void onNewToken(String token) {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            // With a notification payload, tag, title, body, image and sound come from that
            // payload, and the rest come from the data keys "type", "param", "url" and "jsonUrl".
            // The image Uri is turned into a string only when present.
            if(remoteMessage.getNotification() != null) {
                NotificationPresenter.showNotification(this,
                        remoteMessage.getData().get("type"),
                        remoteMessage.getNotification().getTag(),
                        remoteMessage.getNotification().getTitle(),
                        remoteMessage.getNotification().getBody(),
                        remoteMessage.getData().get("param"),
                        remoteMessage.getData().get("url"),
                        remoteMessage.getNotification().getImageUrl() == null ? null : remoteMessage.getNotification().getImageUrl().toString(),
                        remoteMessage.getData().get("jsonUrl"),
                        remoteMessage.getNotification().getSound());
            }else{
                // Data-only messages supply every argument from the data map under other key
                // names, such as "notificationType" for "type" and "udid" for "param". Absent keys
                // arrive as null.
                NotificationPresenter.showNotification(this,
                        remoteMessage.getData().get("notificationType"),
                        remoteMessage.getData().get("liveNotificationID"),
                        remoteMessage.getData().get("title"),
                        remoteMessage.getData().get("text"),
                        remoteMessage.getData().get("udid"),
                        remoteMessage.getData().get("url"),
                        remoteMessage.getData().get("imageUrl"),
                        remoteMessage.getData().get("jsonUrl"),
                        remoteMessage.getData().get("sound"));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
