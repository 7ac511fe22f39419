/*
 * Posts a rich notification with an image for a push message. doInBackground downloads the image
 * off the main thread and yields null on any failure. onPostExecute can then replace the title and
 * text with data fetched from a JSON URL, falling back to the push's own values.
 * postImageNotification builds the small and expanded custom layouts, using live variants with a
 * STOP action when the task is live, and picks a sound or silent channel before posting under the
 * given id. The notification is posted even when the image is missing.
 */
package io.valralor.android.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.notifications.fcm.DismissReceiver;
import io.valralor.android.notifications.fcm.NotificationChannels;
import io.valralor.android.request.RequestModel;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageNotificationTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = "ImageNotificationTask";

    /**
     * Used as the response type for the JSON request, whose title and description are read, and as
     * the carrier of image, title and text into postImageNotification.
     */
    private class ImageNotificationResult {
        private Bitmap image;
        private String title;
        private String description;

        private ImageNotificationResult(Bitmap image, String title, String description) {
            this.image = image;
            this.title = title;
            this.description = description;
        }
    }

    private Context context;
    private Intent intent;
    private String text;
    private String title;
    private String imageUrl;
    private String jsonUrl;
    private boolean live;
    /**
     * Notification id, also used as the request code of both PendingIntents; the presenter passes
     * -1 when the push had no id.
     */
    private int id;

    public ImageNotificationTask(Context context, Intent intent, int id, String title, String text, String imageUrl, String jsonUrl, boolean live) {
        this.context = context;
        this.intent = intent;
        this.title = title;
        this.text = text;
        this.imageUrl = imageUrl;
        this.id = id;
        this.live = live;
        this.jsonUrl = jsonUrl;
    }

    /**
     * Any exception, including a null or empty imageUrl or an I/O error, is recorded to
     * Crashlytics and produces a null bitmap. decodeStream also returns null for data it cannot
     * decode.
     */
    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            // The connection is wrapped for Firebase Performance monitoring before it is used.
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument((new URL(imageUrl)).openConnection());
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream first, and the finally block then disconnects.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error downloading notification image: "+ e.getMessage());
            return null;
        }
    }

    /**
     * Runs on the main thread. JSON is fetched only when jsonUrl is non-empty and either the task
     * is live or the push_notifications_load_data_from_url resource is true. Both the success and
     * error paths keep the downloaded image; on error the push's own title and text are used.
     */
    @Override
    protected void onPostExecute(Bitmap image) {
        if (!TextUtils.isEmpty(jsonUrl) && (live || context.getResources().getBoolean(R.bool.push_notifications_load_data_from_url)))
            new RequestModel<>(context, Request.Method.GET, jsonUrl, ImageNotificationResult.class, result -> postImageNotification(new ImageNotificationResult(image, result.title, result.description)), error -> postImageNotification(new ImageNotificationResult(image, title, text)));
        else postImageNotification(new ImageNotificationResult(image, title, text));
    }

    /**
     * The lint check for the notification permission is suppressed for this method.
     */
    @SuppressLint("MissingPermission")
    private void postImageNotification(ImageNotificationResult result) {
        Context context = this.context;
        NotificationManager manager = (
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)
        );
        // FLAG_ONE_SHOT allows the tap intent to fire once. FLAG_IMMUTABLE keeps other components
        // from filling in the intent.
        PendingIntent pIntent = PendingIntent.getActivity(
                context,
                id,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        Log.e(TAG, "create dismiss receiver | notification id: "+ id);
        // The broadcast carries the notification id under "id" and is attached only as the STOP
        // action of live notifications.
        Intent broadcastIntent = new Intent(context, DismissReceiver.class);
        broadcastIntent.putExtra("id", id);
        PendingIntent actionIntent = PendingIntent.getBroadcast(context, id, broadcastIntent, PendingIntent.FLAG_IMMUTABLE);

        // this RemoteView is shown when the notification is expanded
        RemoteViews bigView = new RemoteViews(
                App.INSTANCE.getPackageName(),
                live ? R.layout.image_notification_big_live : R.layout.image_notification_big
        );
        // result.image is null when the download failed, so the image view is then given no
        // bitmap.
        bigView.setImageViewBitmap(R.id.image_notification_image, result.image);
        bigView.setTextViewText(R.id.image_notification_title, result.title);
        if (TextUtils.isEmpty(result.description) ||
                result.description.equalsIgnoreCase(".")) {
            // we will consider "description" as empty if it is either null/Empty, or "."
            // because "." is acceptable value for empty string, but not in UI message
            bigView.setViewVisibility(R.id.image_notification_text, View.GONE);
        } else {
            bigView.setTextViewText(R.id.image_notification_text, result.description);
            bigView.setViewVisibility(R.id.image_notification_text, View.VISIBLE);
        }
        RemoteViews smallView = new RemoteViews(
                App.INSTANCE.getPackageName(),
                live ? R.layout.image_notification_small_live : R.layout.image_notification_small
        );
        smallView.setImageViewBitmap(R.id.image_notification_image, result.image);
        smallView.setTextViewText(R.id.image_notification_title, result.title);

        Uri soundUri = null;
        // Sound is enabled only when the "sound" extra equals "on", ignoring case. A null soundUri
        // later selects the silent channel.
        if (!TextUtils.isEmpty(intent.getStringExtra("sound")) && intent.getStringExtra("sound").equalsIgnoreCase("on")) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // The live channel id given here is replaced by the on/off channel on Android O and later.
        // Lights blink 100 ms on and 900 ms off; vibration starts at once and lasts 200 ms.
        NotificationCompat.Builder nBuilder = (
                new NotificationCompat.Builder(context, NotificationChannels.getLiveChannelId())
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomBigContentView(bigView)
                        .setCustomContentView(smallView)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setSmallIcon(R.drawable.splash_photo)
                        .setContentTitle(result.title)
                        .setContentText(result.description)
                        .setLights(context.getResources().getColor(R.color.notification_light_color), 100, 900)
                        .setVibrate(new long[]{0, 200})
                        .setSound(soundUri)
                        .setAutoCancel(true)
        );
        // Only live notifications get the STOP button.
        if (live) {
            nBuilder.addAction(R.drawable.ic_stop, "STOP", actionIntent);
        }
        nBuilder.setContentIntent(pIntent);



        // If oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Default Notification Channel
            final String CHANNEL_ID_SOUND_ON = NotificationChannels.getLiveChannelId() + "_on";
            // On Android O and later, sound is a property of the channel, so the sound choice is
            // made by choosing between two channels. Creating a channel that already exists does
            // not create a duplicate.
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


        // Posting again with the same id replaces the notification already shown under that id, so
        // successive live updates with one id stay in a single entry.
        manager.notify(id, nBuilder.build());

    }



}
