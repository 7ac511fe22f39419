/*
 * Starts the app from its launcher icon with the stub server up and checks that Home, reached
 * within 20000, shows the server's "World" entry after a further 1000.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Launcher;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
