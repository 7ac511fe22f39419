/*
 * Robolectric tests for HomeActivity's toolbar and bottom navigation across flavours, on a 360 by
 * 900 dp screen. The home helper starts the stub server, sets the flavour and waits for Home. The
 * stub.options, stub.languages and stub.more properties, set before it, shape what the server
 * offers, and tearDown clears them along with the flavour and language singleton. The tests find
 * items with titled, press them, and read the resulting activity, intent extras, preferences or
 * web view loads.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Launcher;
import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.menu.MenuActivity;
import io.valralor.android.utils.IntentUtil;
import io.valralor.android.utils.LanguageManager;
import stubserver.StubServer;

/** The home toolbar: search, languages, logo, the flavours' extra actions; Back and the "more" list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class ToolbarTest {
    /**
     * Clears every property a test here sets, so the next test's server starts from defaults.
     */
    @After
    public void tearDown() {
        LanguageManager.INSTANCE = null;
        App.flavour = "dan";
        System.clearProperty("stub.options");
        System.clearProperty("stub.languages");
        System.clearProperty("stub.more");
    }

    /**
     * The launch gets 0, and runUntil waits up to 6000 for Home, failing the test otherwise. The
     * extra 500 lets the menu fill before tests read it.
     */
    private static HomeActivity home(Launcher launcher, String flavour) {
        StubServer.start();
        App.flavour = flavour;
        assertTrue(launcher.launch(Launcher.launcherIntent(), 0) != null && launcher.runUntil(HomeActivity.class, 6000));
        launcher.run(500);
        return (HomeActivity) launcher.current;
    }

    /**
     * Linear search comparing each CharSequence title with contentEquals; no match throws an
     * AssertionError naming the title.
     */
    private static android.view.MenuItem titled(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void searchLogoAndLanguages() {
        System.setProperty("stub.languages", "2");
        // English is chosen before launch, so the menu can later offer Hrvatski as a switch.
        LanguageManager.getInstance(App.INSTANCE).selectLanguage("en");
        Launcher launcher = new Launcher();
        HomeActivity home = home(launcher, "vidi");
        assertTrue(home.getMenu().findItem(R.id.action_right_search).isVisible());
        shadowOf(home).clickMenuItem(R.id.action_right_search);
        launcher.run(500);
        assertEquals(BrowserActivity.class, launcher.current.getClass());
        // Search opens BrowserActivity on the app's search URL, and that browser's logo leads back
        // to Home.
        assertEquals(IntentUtil.getSearchIntentUrl(), launcher.current.getIntent().getStringExtra(BrowserActivity.ARG_URL));
        ((BaseActivity) launcher.current).logo.performClick();
        launcher.run(500);
        home = (HomeActivity) launcher.current;
        home.getMenu().performIdentifierAction(titled(home.getMenu(), "Hrvatski").getItemId(), 0);
        // Picking Hrvatski restarts through SplashActivity within 1000, then returns to Home
        // within 5000.
        assertTrue(launcher.runUntil(SplashActivity.class, 1000) && launcher.runUntil(HomeActivity.class, 5000));
        launcher.run(500);
        String screen = Launcher.describe(launcher.current);
        assertTrue(screen, screen.contains("Vijesti"));
        // titled throws when the item is missing, so this asserts that the Croatian menu offers
        // English.
        titled(((HomeActivity) launcher.current).getMenu(), "English");
    }

    @Test
    public void flavourExtras() {
        Launcher launcher = new Launcher();
        HomeActivity home = home(launcher, "boom93");
        android.view.MenuItem weather = home.getMenu().findItem(R.id.action_right_weather_with_temp);
        assertTrue(weather.isVisible());
        // boom93's weather action shows the temperature in its own action view.
        assertEquals("21 \u00B0", ((TextView) weather.getActionView().findViewById(R.id.tv_temp)).getText().toString());

        // has_bottom=true stays set for dan and tripfoumi and is cleared before gnkdinamo.
        System.setProperty("stub.options", "has_bottom=true");
        home = home(launcher = new Launcher(), "dan");
        assertTrue(home.getMenu().findItem(R.id.action_right_weather).isVisible() && !home.getMenu().findItem(R.id.action_right_search).isVisible());
        android.view.ViewGroup frame = (android.view.ViewGroup) home.findViewById(R.id.fragment_container).getParent();
        // The panel is the WebView right after fragment_container in the same parent; the weather
        // and zodiac actions load their URL strings into it.
        WebView panel = (WebView) frame.getChildAt(frame.indexOfChild(home.findViewById(R.id.fragment_container)) + 1);
        home.getMenu().performIdentifierAction(R.id.action_right_weather, 0);
        launcher.run(500);
        assertEquals(home.getString(R.string.weather_url), shadowOf(panel).getLastLoadedUrl());
        home.getMenu().performIdentifierAction(R.id.action_right_zodiac, 0);
        launcher.run(500);
        assertEquals(home.getString(R.string.zodiac_url), shadowOf(panel).getLastLoadedUrl());

        home = home(launcher = new Launcher(), "tripfoumi");
        ((BottomNavigationView) home.findViewById(R.id.home_pages_with_bottom_and_top_bottom_navigation_view)).setSelectedItemId(1);
        launcher.run(300);
        // Selecting bottom item 1 stores the celebrities logo under logoRes in the default
        // preferences and colours the toolbar to match.
        assertEquals(R.drawable.ic_logo_tripfoumi_celebrities, PreferenceManager.getDefaultSharedPreferences(home).getInt("logoRes", 0));
        assertEquals(ContextCompat.getColor(home, R.color.toolbar_tripfoumi_celebrities),
                ((android.graphics.drawable.ColorDrawable) home.toolbar.getBackground()).getColor());

        System.clearProperty("stub.options");
        home = home(launcher = new Launcher(), "gnkdinamo");
        home.getMenu().performIdentifierAction(R.id.action_menu_shirt, 0);
        launcher.run(500);
        assertEquals("https://club.example/hr/Momcadi/Prva-Momcad", launcher.current.getIntent().getStringExtra(BrowserActivity.ARG_URL));

        home = home(launcher = new Launcher(), "krik");
        home.getMenu().performIdentifierAction(titled(home.getMenu(), "").getItemId(), 0);
        launcher.run(500);
        assertEquals("https://donate.example/podrzi-nas/", launcher.current.getIntent().getStringExtra(BrowserActivity.ARG_URL));
    }

    @Test
    public void podcastBackMovesTheTaskBack() {
        System.setProperty("stub.options", "has_bottom=true,has_top=false");
        HomeActivity home = home(new Launcher(), "podcast");
        home.onBackPressed();
        // For podcast, Back sends the task to the background and leaves Home running, not
        // finishing.
        assertTrue(shadowOf(home).isTaskMovedToBack() && !home.isFinishing());
    }

    @Test
    public void theMoreListOpensMenuActivity() {
        System.setProperty("stub.options", "has_bottom=true,has_top=false");
        System.setProperty("stub.more", "true");
        Launcher launcher = new Launcher();
        HomeActivity home = home(launcher, "vidi");
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(4);
        launcher.run(300);
        androidx.recyclerview.widget.RecyclerView more = home.findViewById(R.id.more_recycler);
        String screen = Launcher.describe(home);
        assertTrue(screen, screen.contains("Asia") && screen.contains("Horoscope"));
        // Row 1 of that list opens MenuActivity, here on Horoscope.
        more.getChildAt(1).performClick();
        launcher.run(500);
        assertEquals(MenuActivity.class, launcher.current.getClass());
        screen = Launcher.describe(launcher.current);
        assertTrue(screen, screen.contains("Horoscope"));
    }
}
