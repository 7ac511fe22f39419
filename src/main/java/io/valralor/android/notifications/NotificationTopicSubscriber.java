/*
 * Subscribes and unsubscribes the device from Firebase Cloud Messaging topics, putting "android-"
 * in front of every topic name. Both operations are asynchronous, and failures go to Crashlytics
 * instead of being thrown. Named helpers cover the latest-news, news and breaking-news topics.
 */
package io.valralor.android.notifications;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

public class NotificationTopicSubscriber {

    private static final String TAG = "NTopicSubs";
    private static final String TOPIC_PREFIX = "android-";
    private static final String TOPIC_LATEST_NEWS = "latest-news";
    private static final String TOPIC_NEWS = "news";
    private static final String TOPIC_BREAKING_NEWS = "breaking-news";

    /**
     * For example, "news" becomes "android-news". An unsuccessful task logs a message and a
     * failure listener records the exception. Exceptions thrown while starting the call are caught
     * and recorded as well.
     */
    public static void subscribe(String topic)
    {
        String prefixedTopic = TOPIC_PREFIX + topic;
        try
        {
            FirebaseMessaging.getInstance()
                             .subscribeToTopic(prefixedTopic)
                             .addOnCompleteListener(task -> {
                                 if (!task.isSuccessful()) {
                                     FirebaseCrashlytics.getInstance().log("FCM: topic subscribe error: " + prefixedTopic);
                                 }
                             }).addOnFailureListener(e -> FirebaseCrashlytics.getInstance().recordException(e));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Has only the completion listener, so an unsubscribe failure is logged as a message with the
     * prefixed topic rather than recorded as an exception.
     */
    public static void unsubscribe(String topic) {
        String prefixedTopic = TOPIC_PREFIX + topic;
        try
        {
            FirebaseMessaging.getInstance()
                             .unsubscribeFromTopic(prefixedTopic)
                             .addOnCompleteListener(task -> {
                                 if (!task.isSuccessful()) {
                                     FirebaseCrashlytics.getInstance().log("FCM: topic unsubscribe error: " + prefixedTopic);
                                 }
                             });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Each helper pair below passes its fixed topic constant to subscribe or unsubscribe.
     */
    public static void subscribeToLatestNews() {
        NotificationTopicSubscriber.subscribe(TOPIC_LATEST_NEWS);
    }
    public static void unsubscribeFromLatestNews() {
        NotificationTopicSubscriber.unsubscribe(TOPIC_LATEST_NEWS);
    }

    public static void subscribeToNews() {
        NotificationTopicSubscriber.subscribe(TOPIC_NEWS);
    }
    public static void unsubscribeFromNews() {
        NotificationTopicSubscriber.unsubscribe(TOPIC_NEWS);
    }

    public static void subscribeToBreakingNews() {
        NotificationTopicSubscriber.subscribe(TOPIC_BREAKING_NEWS);
    }
    public static void unsubscribeFromBreakingNews() {
        NotificationTopicSubscriber.unsubscribe(TOPIC_BREAKING_NEWS);
    }
}
