/*
 * Robolectric tests that start the app through its splash screen and check where each start ends
 * up. Each test starts or stops the stub server and may set App.flavour or the stub.languages
 * property. It then launches an intent with Launcher and reads the resulting activity, its views
 * or Launcher.describe's text of the screen. setUp and tearDown put the shared language manager,
 * flavour, property and server back the same way for every test.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.ListView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.Launcher;
import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.ui.MWWebView;
import io.valralor.android.utils.LanguageManager;
import stubserver.StubServer;

/** The start from the icon, a link or a notification, with and without the server, in one or two languages. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Runs before each test, so every launch starts from the same language selection, made before
     * any activity exists.
     */
    @Before
    public void setUp() {
        LanguageManager.getInstance(App.INSTANCE).selectLanguage("");
    }

    /**
     * Undoes the static state tests change: the LanguageManager singleton, the flavour (back to
     * "dan") and the stub.languages property. The server is started again because several tests
     * leave it stopped.
     */
    @After
    public void tearDown() {
        LanguageManager.INSTANCE = null;
        App.flavour = "dan";
        System.clearProperty("stub.languages");
        StubServer.start();
    }

    /**
     * Restricting the VIEW intent to the app's own package makes the URL resolve to this app's
     * activities and not to another app that handles it.
     */
    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(App.INSTANCE.getPackageName());
    }

    @Test
    public void krikPlaysItsVideoThenOpensHome() {
        StubServer.start();
        App.flavour = "krik";
        Launcher launcher = new Launcher();
        Activity splash = launcher.launch(Launcher.launcherIntent(), 0);
        VideoView video = findVideo(splash.getWindow().getDecorView());
        assertNotNull(video);
        // The shadow reports the URI the video was given; a raw resource URI ends in the resource
        // id, so this checks that the splash plays R.raw.joey.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.joey));
        // The launch got 0, so Home appears only after the launcher runs on for 3000, past the
        // video.
        launcher.run(3000);
        assertEquals(HomeActivity.class, launcher.current.getClass());
    }

    /**
     * Depth-first search that returns the first VideoView, the view itself included, or null when
     * the tree has none.
     */
    private static VideoView findVideo(android.view.View view) {
        if (view instanceof VideoView) return (VideoView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                VideoView found = findVideo(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void mapAppLoadsItsOwnSettings() {
        StubServer.start();
        App.flavour = "mapapp";
        String screen = Launcher.describe(new Launcher().launch(Launcher.launcherIntent(), 2000));
        // mapapp's drawer has the QR scanner entry and lacks Saved articles.
        assertTrue(screen, screen.contains("drawer: QR scanner"));
        assertFalse(screen, screen.contains("drawer: Saved articles"));
    }

    @Test
    public void withoutTheServerRetryReachesHomeOnceTheServerIsBack() {
        // start().stop() leaves the server down for the first launch, so the splash offers a
        // snackbar retry.
        StubServer.start().stop();
        Launcher launcher = new Launcher();
        Activity splash = launcher.launch(Launcher.launcherIntent(), 1500);
        // The server is back before the snackbar action is tapped, so the retry can succeed;
        // runUntil returns whether Home appeared within 20000.
        StubServer.start();
        splash.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(launcher.runUntil(HomeActivity.class, 20000));
    }

    /** Vecer's build answers has_got_offline_mode true (it has an offline preset); this build's resources are Dan's. */
    public static class OfflineBuildSplash extends SplashActivity {
        /**
         * Built on the first getResources call and cached, so later calls return the same wrapper.
         */
        private Resources resources;

        /**
         * The wrapper shares the real assets, metrics and configuration. getBoolean answers true
         * for has_got_offline_mode without asking the real resources, and passes every other id to
         * them.
         */
        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            if (resources == null) resources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    return id == R.bool.has_got_offline_mode || super.getBoolean(id);
                }
            };
            return resources;
        }
    }

    @Test
    public void anOfflineFlavourOpensHomeOfflineAndItsRetryStartsTheSplash() {
        StubServer.start().stop();
        App.flavour = "vecer";
        Launcher launcher = new Launcher();
        // The explicit component starts the test subclass instead of the manifest's splash; with
        // the server down it lands straight on HomeActivity.
        Activity home = launcher.launch(new Intent().setComponent(new ComponentName(App.INSTANCE, OfflineBuildSplash.class)), 2000);
        assertEquals(HomeActivity.class, home.getClass());
        String screen = Launcher.describe(home);
        assertTrue(screen, screen.contains("drawer: Moje vsebine"));
        // Home's snackbar retry leads back to SplashActivity within 500.
        home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        launcher.run(500);
        assertEquals(SplashActivity.class, launcher.current.getClass());
    }

    @Test
    public void theLanguageIsAskedOnceAndDrivesMenusAndHeader() {
        // Set before StubServer.start and cleared in tearDown; with it, the first launch shows a
        // language dialog.
        System.setProperty("stub.languages", "2");
        StubServer.start();
        Launcher launcher = new Launcher();
        launcher.launch(Launcher.launcherIntent(), 2000);
        ListView languages = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Hrvatski", languages.getAdapter().getItem(1));
        // Item 1 of the dialog's list is Hrvatski; clicking it picks Croatian.
        shadowOf(languages).performItemClick(1);
        launcher.run(3000);
        // The recorded dialogs are cleared, and the second launch lands on Home, so the language
        // is not asked again.
        ShadowDialog.reset();
        Activity home = launcher.launch(Launcher.launcherIntent(), 2000);
        assertEquals(HomeActivity.class, home.getClass());
        String screen = Launcher.describe(home);
        assertTrue(screen, screen.contains("drawer: Naslovnica") && screen.contains("text: Vijesti"));
        MWWebView page = findWebView(home.getWindow().getDecorView());
        // The web view's last load sent X-Language "hr", so the choice reaches requests as well as
        // menus.
        assertEquals("hr", shadowOf(page).getLastAdditionalHttpHeaders().get("X-Language"));
    }

    private static MWWebView findWebView(android.view.View view) {
        if (view instanceof MWWebView) return (MWWebView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                MWWebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void linksOpenTheDrawerItemTheArticleTheBrowserOrHome() {
        StubServer.start();
        // Each link gets a fresh Launcher. left_menu=3 opens Home on Saved articles, and param=1
        // and /article/2 open articles whose ARG_ARTICLE is that number. A category path opens the
        // in-app browser, and the other host falls back to Home.
        String screen = Launcher.describe(new Launcher().launch(link("https://news.example/?left_menu=3"), 2000));
        assertTrue(screen, screen.contains("screen HomeActivity") && screen.contains("toolbar: Saved articles"));
        Activity article = new Launcher().launch(link("https://news.example/?param=1"), 2000);
        assertEquals(1, article.getIntent().getIntExtra("ARG_ARTICLE", -1));
        article = new Launcher().launch(link("https://news.example/article/2"), 2000);
        assertEquals(2, article.getIntent().getIntExtra("ARG_ARTICLE", -1));
        assertEquals(BrowserActivity.class, new Launcher().launch(link("https://news.example/category/2"), 2000).getClass());
        assertEquals(HomeActivity.class, new Launcher().launch(link("http://podcast.example"), 2000).getClass());
    }

    @Test
    public void aNotificationInTheTrayOpensItsArticle() {
        StubServer.start();
        // A tray tap arrives as the launcher intent with type and param extras; the article it
        // opens carries NOTIFICATION true.
        Intent tap = Launcher.launcherIntent().putExtra("type", "article").putExtra("param", "1");
        Activity article = new Launcher().launch(tap, 2000);
        assertEquals(ArticlesActivity.class, article.getClass());
        assertTrue(article.getIntent().getBooleanExtra("NOTIFICATION", false));
    }

    @Test
    public void vecersNotificationOpensTheArticlesUrl() {
        StubServer.start();
        App.flavour = "vecer";
        Intent tap = Launcher.launcherIntent().putExtra("type", "article").putExtra("param", "1");
        Launcher launcher = new Launcher();
        // For vecer the article shows up only after 3000 more, and without the NOTIFICATION extra.
        launcher.launch(tap, 0);
        launcher.run(3000);
        assertEquals(ArticlesActivity.class, launcher.current.getClass());
        assertFalse(launcher.current.getIntent().hasExtra("NOTIFICATION"));
    }
}
