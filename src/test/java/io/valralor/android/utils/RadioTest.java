/*
 * Exercises radio playback under Robolectric. The home screen's centre button asks for play, and
 * MyStreamService, built by hand from the recorded start intents, plays, pauses and stops through
 * its notification's buttons and through plain intents. Play state is read from the "isPlaying"
 * shared preference, and live players are counted by ExoPlayer's playback thread name.
 */
package io.valralor.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import host.Launcher;
import io.valralor.android.App;
import io.valralor.android.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * The flavour and the stub.options property outlive a test in the JVM, so both are reset so
     * that later tests run with the default publication and server options.
     */
    @After
    public void tearDown() {
        App.flavour = "dan";
        System.clearProperty("stub.options");
    }

    private static boolean playing(android.content.Context app) {
        return app.getApplicationContext().getSharedPreferences("isPlaying", 0).getBoolean("isPlaying", false);
    }

    private static long players() {
        // Each ExoPlayer runs one thread with this name until it is released, so the count tracks
        // live players across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ExoPlayer:Playback")).count();
    }

    @Test
    public void theCentreButtonPlaysAndTheNotificationPausesAndStops() {
        System.setProperty("stub.options", "has_bottom=true");
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        App.flavour = "boom93";
        Launcher launcher = new Launcher();
        Activity home = launcher.launch(Launcher.launcherIntent(), 3000);
        home.findViewById(R.id.floating_action_button_home).performClick();
        // Robolectric only records startService calls. The test takes the recorded intent and
        // drives the service itself, with flags 0 and start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("play", start.getStringExtra("playStop"));
        assertTrue(playing(app));
        assertNotNull(shadowOf(home.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
        ServiceController<MyStreamService> service = Robolectric.buildService(MyStreamService.class, start).create().startCommand(0, 1);
        launcher.run(1500);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification's channel must already be registered with
        // NotificationManager.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));

        // The notification's RemoteViews are inflated into a throwaway FrameLayout so its pause
        // button can be clicked. Its pending intent then shows up as the next started service,
        // with action "pause".
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.iv_noti_play_pause).performClick();
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals("pause", pause.getAction());
        service.withIntent(pause).startCommand(0, 2);
        launcher.run(500);
        assertFalse(playing(app));

        notification = shadowOf(service.get()).getLastForegroundNotification();
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.iv_close).performClick();
        // The close button's intent is passed in the same way as start id 3. The service must then
        // stop itself, which shows up as the next stopped service.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        launcher.run(500);
        assertEquals(MyStreamService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theServiceHoldsOnePlayerAndItsLocksOnlyWhilePlaying() {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Launcher launcher = new Launcher();
        // Player threads left by earlier tests in the same JVM may still be alive, so counts are
        // taken relative to this baseline.
        long idle = players();
        ServiceController<MyStreamService> fresh = Robolectric.buildService(MyStreamService.class,
                new Intent(app, MyStreamService.class).setAction("play")).create().startCommand(0, 1);
        launcher.run(500);
        assertEquals(idle + 1, players());
        fresh.destroy();
        launcher.run(500);
        assertEquals(idle, players());

        ServiceController<MyStreamService> service = Robolectric.buildService(MyStreamService.class,
                new Intent(app, MyStreamService.class).putExtra("playStop", "play")).create().startCommand(0, 1);
        // This is the wake lock taken by the first play. A repeated play start must leave it
        // released and must not add a second player.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2);
        launcher.run(500);
        assertFalse(first.isHeld());
        assertEquals(idle + 1, players());
        service.withIntent(new Intent(app, MyStreamService.class).setAction("pause")).startCommand(0, 3);
        // Pausing must leave the newest wake lock not held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.withIntent(new Intent(app, MyStreamService.class).putExtra("playStop", "play")).startCommand(0, 4);
        assertTrue(playing(app));
        // The stop extra must clear the isPlaying flag that the play before it set.
        service.withIntent(new Intent(app, MyStreamService.class).putExtra("playStop", "stop")).startCommand(0, 5);
        assertFalse(playing(app));
    }
}
