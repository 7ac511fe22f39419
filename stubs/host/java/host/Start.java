package host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import io.valralor.android.App;
import stubserver.StubServer;

import java.io.File;

/**
 * The start command (README): runs the stub server and launches the app in Robolectric as a user
 * does, then prints what the screen shows and writes target/screen.png.
 * -Dflavour=NAME picks the publication, -Dlink=URL opens a link into the app instead of the icon,
 * -Dextras=key=value,... adds extras (a notification's), -Dserver=off starts without the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        if (!"off".equals(System.getProperty("server"))) StubServer.start();
        String flavour = System.getProperty("flavour");
        if (flavour != null && !flavour.isEmpty()) App.flavour = flavour;
        String link = System.getProperty("link");
        Intent intent = link == null || link.isEmpty()
                ? Launcher.launcherIntent()
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(App.INSTANCE.getPackageName());
        String extras = System.getProperty("extras");
        if (extras != null && !extras.isEmpty()) {
            for (String pair : extras.split(",")) {
                String[] kv = pair.split("=", 2);
                intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        Launcher launcher = new Launcher();
        Activity activity = launcher.launch(intent, Long.getLong("quiet", 5000));
        System.out.println(Launcher.describe(activity));
        File png = new File("target/screen.png");
        Launcher.screenshot(activity, png);
        System.out.println("[start] screen written to " + png.getAbsolutePath());
    }
}
