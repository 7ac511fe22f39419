/*
 * Runs a foreground streaming audio player that is driven by intent actions. "play" builds a fresh
 * player for a fixed progressive HTTP source, takes a partial wake lock and, if Wi-Fi is
 * connected, a Wi-Fi lock, then starts playback. "pause" and "stop" halt playback and release the
 * player and the locks. The playing flag lives in shared preferences rather than in a field, so
 * getNotification reads whatever setIsPlaying last wrote, and each branch sets the flag before it
 * rebuilds the notification. Each action is also broadcast under the same name, and losing audio
 * focus stops playback and ends the process.
 */
package io.valralor.android.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import io.valralor.android.R;

public class MyStreamService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Reassigned on every getNotification call and built after its try block, so build() uses the
     * builder from the most recent call.
     */
    NotificationCompat.Builder builder;
    private ExoPlayer player;
    private MediaSource mediaSource;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWiFiLock;
    private AudioManager audioManager;

    public MyStreamService() {
    }

    @Override
    public void onCreate() {
        try {
            audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            Log.e("TAG", "Exception at onCreate " + e.toString());
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Actions arrive from the notification's pending intents or from other callers. A null
            // intent or action skips the switch, and an unknown action matches no case.
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "play":
                        // The flag is written before initPlayer, so the notification built
                        // afterwards shows the pause icon and its toggle sends "pause".
                        setIsPlaying(true);
                        initPlayer();
                        play();
                        Intent playIntent = new Intent();
                        playIntent.setAction("play");
                        sendBroadcast(playIntent);
                        // Every branch uses id 1, so each call replaces the same notification
                        // instead of adding a new one.
                        this.startForeground(1, getNotification());
                        break;
                    case "pause":
                        setIsPlaying(false);
                        stop();
                        destroyPlayer();
                        Intent pauseIntent = new Intent();
                        pauseIntent.setAction("pause");
                        sendBroadcast(pauseIntent);
                        // Promoting and then demoting with stopForeground(false) refreshes
                        // notification 1 to the play icon and keeps it shown, while the service
                        // leaves the foreground state.
                        this.startForeground(1, getNotification());
                        this.stopForeground(false);
                        break;
                    case "stop":
                        setIsPlaying(false);
                        Intent stopIntent = new Intent();
                        stopIntent.setAction("stop");
                        sendBroadcast(stopIntent);
                        stop();
                        destroyPlayer();
                        startForeground(1, getNotification());
                        this.stopForeground(false);
                        break;
                }
            }
        } catch (Exception e) {
            Log.e("TAG", "Exception at onStart Command " + e.toString());
        }

        try {
            // This path is independent of the action switch. A "playStop" value of "play" starts
            // playback, and any other value, including a null one, pauses. An intent that carries
            // both an action and this extra runs both blocks in turn.
            if (intent != null && intent.hasExtra("playStop")) {
                String extra = intent.getStringExtra("playStop");
                if (extra != null && extra.equals("play")) {
                    setIsPlaying(true);
                    initPlayer();
                    play();
                    startForeground(1, getNotification());
                } else {
                    setIsPlaying(false);
                    stop();
                    destroyPlayer();
                    startForeground(1, getNotification());
                    stopForeground(false);
                }
            }
        } catch (Exception e) {
            Log.e("TAG", "Exception at playstop " + e.toString());
        }


        // If the system kills the service, it is not recreated until a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.e("TAG", "OnDestroy called Stream Service");
        // If no player exists, stop throws inside its try and only logs the error; destroyPlayer
        // still releases any held locks.
        stop();
        destroyPlayer();
        super.onDestroy();
    }


    private Notification getNotification() {
        try {

            // For Play Pause Toggle
            Intent playIntent = new Intent(this, MyStreamService.class);
            // The toggle is the opposite of the current state: while playing it sends "pause",
            // otherwise it sends "play".
            if (getIsPlaying()) {
                playIntent.setAction("pause");
            } else {
                playIntent.setAction("play");
            }
            RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.remoteview_notification);
            views.setImageViewResource(R.id.iv_noti_play_pause, getIsPlaying() ? R.drawable.ic_pause_icon : R.drawable.ic_play_arrow);
            // Both PendingIntents use request code 0, but their actions differ, so they stay
            // distinct. FLAG_UPDATE_CURRENT refreshes their extras on each rebuild.
            views.setOnClickPendingIntent(R.id.iv_noti_play_pause, PendingIntent.getService(this, 0, playIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));


            // For Stop

            Intent stopIntent = new Intent(this, MyStreamService.class);
            stopIntent.setAction("stop");
            views.setOnClickPendingIntent(R.id.iv_close, PendingIntent.getService(this, 0, stopIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));


            // Channels exist only from API 26. Creating a channel that already exists does not add
            // another, so this runs on every rebuild.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(Constants.CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new NotificationCompat.Builder(this)
                    .setContentText(getString(R.string.app_name))
                    .setContent(views)
                    .setSmallIcon(R.drawable.ic_logo)
                    .setOngoing(false)
                    .setAutoCancel(true).setChannelId("musicApp");
        } catch (Exception e) {
            Log.e("TAG", "Exception at setup Noti " + e.toString());
        }

        return builder.build();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.e("TAG", "OnAudio Focus Change Called focusChange " + focusChange);
        // Permanent and transient loss are handled the same way. Other values, such as duck-able
        // loss or a focus gain, are only logged.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stop();

            // Terminates the whole process
            System.exit(0);
        }
    }


    /**
     * Needs initPlayer to run first, because it prepares the current mediaSource on the current
     * player. Any failure, such as a null player, is only logged.
     */
    private void play() {
        try {
            player.setForegroundMode(true);
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            Log.e("TAG", "Exception at play " + e.toString());
        }

    }

    /**
     * Called on every pause, stop and destroy path. If the player is missing, the call throws
     * inside the try and the error is only logged.
     */
    private void stop() {
        try {
            player.setPlayWhenReady(false);
            player.stop();
        } catch (Exception e) {
            Log.e("TAG", "Exception at stop " + e.toString());
        }

    }

    private void initPlayer() {
        try {
            // A player and locks left from an earlier play are released first.
            destroyPlayer();
            // ExoPlayer 2.14's ExoPlayer.Builder needs renderers; SimpleExoPlayer's brings the defaults.
            player = new SimpleExoPlayer.Builder(getApplicationContext()).build();
            // A new data source factory and media source are built on every play, matching the
            // freshly built player.
            DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(MyStreamService.this, Util.getUserAgent(getApplicationContext(), "exoPlayerSample"));
            mediaSource = new ProgressiveMediaSource.Factory(defaultDataSourceFactory)
                    .createMediaSource(Uri.parse("http://203.0.113.10:9974/"));

            // The locks are taken only after the player and source are built. An exception earlier
            // in the try skips both locks.
            lockWiFi();
            lockCPU();
        } catch (Exception e) {
            Log.e("TAG", "Exception at init player" + e.toString());
        }

    }

    /**
     * Releases the locks and the player; the next play builds a new player.
     */
    private void destroyPlayer() {
        // The locks are released even when no player exists, so every stop path can call this
        // without checking state first.
        unlockCPU();
        unlockWiFi();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void lockCPU() {
        try {
            PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (null == mgr)
                return;

            // The tag is the class's simple name. A partial wake lock keeps the CPU running while
            // the screen is off.
            mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getSimpleName());
            // Acquired with no timeout, so the lock stays held until unlockCPU runs.
            mWakeLock.acquire();
        } catch (Exception e) {
            Log.e("TAG", "Lock Cpu Exception " + e.toString());
        }

    }

    private void unlockCPU() {
        // The isHeld check prevents a double release; a lock that is not held leaves the field
        // unchanged.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * The Wi-Fi lock is taken only if Wi-Fi is connected when play starts. Playback on mobile data
     * therefore runs with just the wake lock, and a later switch to Wi-Fi does not take one. This
     * method has no try block of its own, so failures land in initPlayer's catch.
     */
    private void lockWiFi() {

        ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null == manager)
            return;

        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (null == info)
            return;

        if (!info.isConnected())
            return;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (null == wifiManager)
            return;

        mWiFiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, MyStreamService.class.getSimpleName());

        mWiFiLock.acquire();
    }

    private void unlockWiFi() {
        if (mWiFiLock != null && mWiFiLock.isHeld()) {
            mWiFiLock.release();
            mWiFiLock = null;
        }
    }

    // SharedPreference methods
    // If the player is playing or pause state
    public boolean getIsPlaying() {
        // Uses its own preferences file, named "isPlaying". It reads false until the flag is first
        // written, so the first notification offers play.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("isPlaying", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isPlaying", false);
    }

    private void setIsPlaying(boolean isPlaying) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("isPlaying", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isPlaying", isPlaying);
        // apply() updates the in-memory value at once and writes to disk in the background, so the
        // next getIsPlaying inside getNotification already sees the new value.
        editor.apply();
    }


}
