/*
 * Covers push handling: data messages are fed to the app's FirebaseMessagingService as
 * RemoteMessages, and the shadow NotificationManager shows what was posted. An article push posts
 * one notification even when delivered twice, and its tap opens that article. A launcher intent
 * with url extras opens BrowserActivity. A live notification with an image offers a STOP action,
 * after which a later update posts nothing.
 */
package io.valralor.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Launcher;
import io.valralor.android.controllers.BrowserActivity;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.notifications.fcm.FirebaseMessagingService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    /** Delivers a message as the messaging library does. */
    private static void deliver(String... keyValues) {
        Bundle bundle = new Bundle();
        // Arguments are taken as key and value pairs in turn; an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        // Each call sets up a new service instance, so the duplicate check below must rely on
        // state kept outside the instance.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void aPushedArticleIsShownOnceAndItsTapOpensTheArticle() throws Exception {
        StubServer.start();
        Launcher launcher = new Launcher();
        launcher.launch(Launcher.launcherIntent(), 3000);
        assertNotNull(manager.getNotificationChannel("main"));
        String[] message = {"gcm.n.e", "1", "gcm.n.title", "Bridge", "gcm.n.body", "It reopens", "type", "article", "param", "1"};
        deliver(message);
        deliver(message);
        // The same message delivered twice still leaves a single notification.
        assertEquals(1, shadowOf(manager).size());
        assertNotNull(manager.getNotificationChannel("live_on").getSound());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bridge", shadowOf(notification).getContentTitle().toString());
        // Sending the content intent takes the place of the user's tap.
        notification.contentIntent.send();
        launcher.run(1500);
        assertEquals(ArticlesActivity.class, launcher.current.getClass());
        assertEquals(1, launcher.current.getIntent().getIntExtra("ARG_ARTICLE", 0));
    }

    @Test
    public void aNotificationShownByTheLibraryOpensItsUrlThroughTheSplash() {
        StubServer.start();
        // These extras play the part of a notification the library showed itself, whose tap starts
        // the launcher activity with the message data as extras.
        Intent tap = Launcher.launcherIntent().putExtra("type", "url").putExtra("param", "").putExtra("url", "https://news.example/weather");
        Activity activity = new Launcher().launch(tap, 3000);
        assertEquals(BrowserActivity.class, activity.getClass());
        assertEquals("https://news.example/weather", activity.getIntent().getStringExtra("ARG_URL"));
    }

    @Test
    public void aLiveNotificationWithAnImageStaysStoppedOnceStopped() throws Exception {
        StubServer.start();
        String[] live = {"notificationType", "article_live_score", "liveNotificationID", "77", "title", "Derby", "text", "1:0", "udid", "5",
                "imageUrl", "https://news.example/img/article/5.png", "jsonUrl", "https://api.news.example/api/v1/android/getArticle/5"};
        deliver(live);
        new Launcher().run(1500);
        Notification notification = shadowOf(manager).getNotification(77);
        assertNotNull(notification);
        assertNotNull(notification.getLargeIcon());
        assertEquals("STOP", notification.actions[0].title.toString());
        // Sending the STOP action and idling the main looper removes the notification.
        notification.actions[0].actionIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).size());
        // Index 7 is the text value, so this is the same live notification with a new score; it
        // must stay hidden after STOP.
        live[7] = "2:0";
        deliver(live);
        new Launcher().run(1000);
        assertEquals(0, shadowOf(manager).size());
    }
}
