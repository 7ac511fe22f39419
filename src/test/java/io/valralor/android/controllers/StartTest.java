package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Launcher;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void withoutTheServerTheSplashOffersARetry() {
        StubServer.start().stop();
        Activity activity = new Launcher().launch(Launcher.launcherIntent(), 3000);
        assertEquals(SplashActivity.class, activity.getClass());
        String screen = Launcher.describe(activity);
        assertTrue(screen, screen.contains("Retry"));
    }

    @Test
    public void theLauncherIconReachesHomeWithTheServersMenus() {
        StubServer.start();
        Launcher launcher = new Launcher();
        launcher.launch(Launcher.launcherIntent(), 1000);
        assertTrue(launcher.runUntil(HomeActivity.class, 20000));
        launcher.run(1000);
        String screen = Launcher.describe(launcher.current);
        assertTrue(screen, screen.contains("text: World"));
    }
}
