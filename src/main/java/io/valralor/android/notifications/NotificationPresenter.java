/*
 * Static entry point that turns a received push into a system notification. showNotification
 * rejects unknown types, drops a repeat of the previous message using a hash kept in default
 * preferences, and skips ids that FcmStopFilter reports as stopped. It then aims an intent at the
 * home, article or browser screen by type. Pushes that carry an image, and live storefront pushes,
 * are handed to ImageNotificationTask; the rest are posted here as big-text notifications.
 * getNotificationIntent rebuilds the same target intent from a bundle of extras, and both paths
 * write the article id into the static ID.
 */
package io.valralor.android.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.BrowserActivity;
import io.valralor.android.controllers.HomeActivity;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.notifications.fcm.FcmStopFilter;
import io.valralor.android.notifications.fcm.NotificationChannels;

public class NotificationPresenter {

    public static final String NOTIFICATION = "NOTIFICATION";
    /**
     * Article id of the last notification parsed by showNotification or getNotificationIntent; 0
     * until one is seen.
     */
    public static int ID;

    private static final String TAG = "NotificationPresenter";

    public static void showNotification(Context context, String type, String id, String title, String text, String param, String url, String imageUrl, String jsonUrl, String sound) {
        // Only these eight types continue. "storefront", "issue" and "teaser_issue" have no case
        // below, so they reach the default branch and open HomeActivity.
        if (TextUtils.isEmpty(type) || !(type.equals("storefront")
                || type.equals("issue")
                || type.equals("teaser_issue")
                || type.equals("article")
                || type.equals("article_live_score")
                || type.equals("storefront_live_score")
                || type.equals("url_live_score")
                || type.equals("url"))) {
            return;
        }



        // compare notification with last one to avoid receiving sequential notifications with same message
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the last hash is kept, so the sequence A, B, A posts all three messages, while A, A
        // posts one. Null parts are concatenated as "null". The hash is saved before the stop
        // check, so a stopped message still counts as the last one.
        int lastHash = sharedPref.getInt("last notification hash", 0);
        int hash = (type +"|"+ title +"|"+ text +"|"+ param).hashCode();
        if (hash == lastHash) return;
        sharedPref.edit().putInt("last notification hash", hash).apply();




        Intent intent = new Intent();
        intent.setAction(Long.toString(System.currentTimeMillis())); // setting action to make intents with same data but different extra actually different
        intent.putExtra("sound", sound);

        // -1 means no push id. A non-numeric id makes parseInt throw a NumberFormatException,
        // which is not caught here.
        int notificationId = -1;
        if (!TextUtils.isEmpty(id)) {
            notificationId = Integer.parseInt(id);
            FcmStopFilter filter = new FcmStopFilter(context);
            if (filter.isStopped(notificationId)) {
                // user canceled this notification, we will not post it
                return;
            }
        }

        switch (type) {
            // Always goes through the image task, even with an empty imageUrl. The download then
            // fails and the notification is posted without an image.
            case "storefront_live_score":
                intent.setClass(context, HomeActivity.class);
                new ImageNotificationTask(context, intent, notificationId, title, text, imageUrl, jsonUrl, true).execute();
                break;
            case "article_live_score":
            case "article":
                intent.setClass(context, ArticlesActivity.class);
                intent.putExtra("NOTIFICATION", true);
                // param must be a decimal integer. A null or non-numeric value throws
                // NumberFormatException before anything is posted.
                intent.putExtra("ARG_ARTICLE", Integer.valueOf(param));
                ID = Integer.parseInt(param);
                if (!TextUtils.isEmpty(imageUrl)) { // we got image url - we will download it before posting to Notification Manager
                    new ImageNotificationTask(context, intent, notificationId, title, text, imageUrl, jsonUrl, type.equals("article_live_score")).execute();
                } else {
                    postNotification(intent, context, title, text);
                }
                break;
            case "url_live_score":
            case "url":
                intent.setClass(context, BrowserActivity.class);
                intent.putExtra("ARG_URL", url);
                // ARG_ID is added only for url_live_score, and only when App.isEsake() returns
                // true.
                if (App.isEsake() && type.equals("url_live_score")) intent.putExtra("ARG_ID", param);
                if (!TextUtils.isEmpty(imageUrl)) { // we got image url - we will download it before posting to Notification Manager
                    new ImageNotificationTask(context, intent, notificationId, title, text, imageUrl, jsonUrl, type.equals("url_live_score")).execute();
                } else {
                    postNotification(intent, context, title, text);
                }
                break;
            default:
                intent.setClass(context, HomeActivity.class);
                postNotification(intent, context, title, text);
                break;
        }
    }

    /**
     * Every plain notification uses request code 0. The intents still yield separate
     * PendingIntents because each has a distinct timestamp action.
     */
    private static void postNotification(Intent intent, Context context, String title, String text) {
        NotificationManager manager = (
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)
        );
        PendingIntent pIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        Uri soundUri = null;
        if (!TextUtils.isEmpty(intent.getStringExtra("sound")) && intent.getStringExtra("sound").equalsIgnoreCase("on")) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // Used by the builder on versions before O. From O on, the channel is replaced by the live
        // on/off channels shared with ImageNotificationTask.
        String CHANNEL_ID = NotificationChannels.getDefaultChannelId();


        NotificationCompat.Builder nBuilder = (
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setContentText(text)
                        .setAutoCancel(true) // dismiss notification when user opens app from system tray
                        .setLights(context.getResources().getColor(R.color.notification_light_color), 100, 900)
                        .setVibrate(new long[]{0, 200})
                        .setSound(soundUri)
                        .setContentIntent(pIntent)
        );


        // Random id from 0 to 987654321, independent of the push id. Plain notifications therefore
        // stack instead of replacing each other, except when two draws are equal.
        int id = (int) Math.round(Math.random() * 987654321);

        // If oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Default Notification Channel
            final String CHANNEL_ID_SOUND_ON = NotificationChannels.getLiveChannelId() + "_on";
            final String CHANNEL_ID_SOUND_OFF = NotificationChannels.getLiveChannelId() + "_off";
            NotificationChannel notificationChannelOn = new NotificationChannel(CHANNEL_ID_SOUND_ON, "Channel sound on", NotificationManager.IMPORTANCE_HIGH);
            nBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

            // Set Default Sound
            notificationChannelOn.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            manager.createNotificationChannel(notificationChannelOn);

            // Silent channel
            NotificationChannel notificationChannelOff = new NotificationChannel(CHANNEL_ID_SOUND_OFF, "Channel sound off", NotificationManager.IMPORTANCE_HIGH);
            notificationChannelOff.setSound(null, null);
            manager.createNotificationChannel(notificationChannelOff);

            // Set channel to notification builder
            nBuilder.setChannelId(soundUri == null ? CHANNEL_ID_SOUND_OFF : CHANNEL_ID_SOUND_ON);
        }

        manager.notify(id, nBuilder.build());
    }

    /**
     * Both "type" and "param" must be present; a null bundle gives false.
     */
    public static boolean isFromNotification(Bundle data) {
        return data != null && data.containsKey("type") && data.containsKey("param");
    }

    /**
     * Falls back to HomeActivity for a missing or unmatched type, an empty param or an empty url.
     * Unlike showNotification, it adds no "sound" or ARG_ID extras, and a non-numeric param still
     * throws.
     */
    public static Intent getNotificationIntent(Context context, Bundle extras) {
        String type = extras.getString("type");
        Intent i = new Intent(context, HomeActivity.class);
        String param, url;
        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "article_live_score":
                case "article":
                    param = extras.getString("param");
                    if (!TextUtils.isEmpty(param)) {
                        i.setClass(context, ArticlesActivity.class);
                        i.putExtra("NOTIFICATION", true);
                        i.putExtra("ARG_ARTICLE", Integer.valueOf(param));
                        ID = Integer.parseInt(param);
                    }
                    break;
                case "url_live_score":
                case "url":
                    url = extras.getString("url");
                    if (!TextUtils.isEmpty(url)) {
                        i.setClass(context, BrowserActivity.class);
                        i.putExtra("ARG_URL", url);
                    }
                    break;
            }
        }

        return i;
    }

}
