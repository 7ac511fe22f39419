/*
 * Exercises the home screen: each drawer row's screen, the container variant that the options
 * pick, the right drawer and header menu, and Back. home() starts StubServer, launches the
 * launcher intent and asserts HomeActivity. row() finds drawer rows by their visible text, and
 * page() reads the fragment in R.id.container. The "stub.options" system property, set before
 * home() starts the server, and App.flavour choose the home container. tearDown clears both, along
 * with the language singleton, so every test starts from the defaults. slide() pumps the drawer's
 * animation frames by hand.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.Launcher;
import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.menu.MenuActivity;
import io.valralor.android.controllers.menu.MenuPageFragment;
import io.valralor.android.controllers.menu.MenuPagesFragment;
import io.valralor.android.controllers.menu.MenuPagesWithBottomAndTop;
import io.valralor.android.controllers.menu.MenuPagesWithBottomFragment;
import io.valralor.android.controllers.saved.MyCategoriesFragment;
import io.valralor.android.controllers.saved.SavedArticlesFragment;
import io.valralor.android.controllers.saved.SavedIssueMainPageFragment;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.utils.LanguageManager;
import stubserver.StubServer;

/** The home screen: its left and right drawers, its containers, toolbar and Back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class HomeTest {
    @After
    public void tearDown() {
        // The language singleton is nulled so the next application builds a new one.
        LanguageManager.INSTANCE = null;
        App.flavour = "dan";
        System.clearProperty("stub.options");
    }

    private static Activity home(Launcher launcher) {
        StubServer.start();
        Activity home = launcher.launch(Launcher.launcherIntent(), 2000);
        // The assert makes later casts of the result to HomeActivity hold.
        assertEquals(HomeActivity.class, home.getClass());
        return home;
    }

    /** The row of the drawer (left_drawer or right_drawer) showing the title. */
    private static TextView row(Activity activity, int drawer, String title) {
        ViewGroup list = activity.findViewById(drawer);
        // Only the drawer's current child views are scanned, so a row scrolled out of a
        // RecyclerView drawer is not found. The error message lists the screen so the failure
        // shows what was there.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.drawer_text);
            // contentEquals compares against the CharSequence as is, so spanned text still matches
            // by its characters.
            if (text != null && title.contentEquals(text.getText())) return text;
        }
        throw new AssertionError("no drawer row " + title + " in " + Launcher.describe(activity));
    }

    private static Object page(Activity home) {
        return ((HomeActivity) home).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void eachLeftDrawerItemOpensItsScreenWithTitleAndHighlight() {
        Launcher launcher = new Launcher();
        Activity home = home(launcher);
        assertTrue(page(home) instanceof MenuPagesFragment);
        // Pairs each left-drawer title with the fragment it should put in the container. About us
        // and Privacy both use BrowserFragment. Home is last so the loop ends back on the start
        // page.
        Object[][] items = {{"Saved articles", SavedArticlesFragment.class}, {"My issues", SavedIssueMainPageFragment.class},
                {"My categories", MyCategoriesFragment.class}, {"My subscriptions", SubscriptionsOfUserFragment.class},
                {"Account", UserFragment.class}, {"Settings", SettingsFragment.class}, {"About us", BrowserFragment.class},
                {"Privacy", BrowserFragment.class}, {"Home", MenuPagesFragment.class}};
        for (Object[] item : items) {
            row(home, R.id.left_drawer, (String) item[0]).performClick();
            launcher.run(300);
            assertEquals((String) item[0], item[1], page(home).getClass());
            // A row is highlighted when its parent view is in the selected state.
            assertTrue(item[0] + " highlighted", ((View) row(home, R.id.left_drawer, (String) item[0]).getParent()).isSelected());
            // Home is not checked for its toolbar title, only for the logo below.
            if (!"Home".equals(item[0])) assertEquals(item[0], ((HomeActivity) home).toolbar.getTitle().toString());
            assertEquals(View.VISIBLE, ((HomeActivity) home).logo.getVisibility());
        }
        // The QR scanner row starts an activity instead of swapping the container.
        row(home, R.id.left_drawer, "QR scanner").performClick();
        launcher.run(500);
        assertEquals(QrCodeScannerActivity.class, launcher.current.getClass());
    }

    @Test
    public void theOptionsChooseTheHomeContainer() {
        // has_bottom=true alone selects MenuPagesWithBottomAndTop, whose tabs include World.
        System.setProperty("stub.options", "has_bottom=true");
        Activity home = home(new Launcher());
        assertTrue(page(home) instanceof MenuPagesWithBottomAndTop);
        String screen = Launcher.describe(home);
        assertTrue(screen, screen.contains("text: World"));
        // the centre button opens its item's single page (Sport has no tabs)
        home.findViewById(R.id.floating_action_button_home).performClick();
        assertNotNull(((MenuPagesWithBottomAndTop) page(home)).currentFrag);
        // A second launch with the top bar and swiping turned off, under the mapapp flavour, gets
        // MenuPagesWithBottomFragment. Its ViewPager2 has user input disabled.
        System.setProperty("stub.options", "has_bottom=true,has_top=false,swipe_between_categories=false");
        App.flavour = "mapapp";
        Launcher launcher = new Launcher();
        home = home(launcher);
        assertTrue(page(home) instanceof MenuPagesWithBottomFragment);
        androidx.viewpager2.widget.ViewPager2 pager = home.findViewById(R.id.page_container);
        assertTrue(!pager.isUserInputEnabled());
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(3);
        launcher.run(300);
        assertEquals(3, pager.getCurrentItem());
        assertNotNull(home.findViewById(R.id.more_recycler));
        // its pages belong to it and go with it
        row(home, R.id.left_drawer, "Settings").performClick();
        launcher.run(300);
        // After Settings replaces the container, no MenuPageFragment or MoreFragment is left in
        // the manager, so the bottom container's pages were removed with it.
        for (Fragment f : ((HomeActivity) home).getSupportFragmentManager().getFragments())
            assertTrue(f.toString(), !(f instanceof MenuPageFragment || f instanceof MoreFragment));
    }

    @Test
    public void swipingToATopPageWithSubMenusOpensItsFirstSubPage() {
        System.setProperty("stub.options", "has_bottom=true");
        Launcher launcher = new Launcher();
        Activity home = home(launcher);
        MenuItem balkans = new MenuItem();
        balkans.title = "Balkans";
        balkans.url = "https://news.example/category/6";
        // Gives the first right-menu item of the selected language's second top menu a single sub
        // item, set after launch so the page built on selection sees it.
        App.INSTANCE.settings.getSelectedLanguage().topMenus[1].rightMenu[0].subMenu = new MenuItem[]{balkans};
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.findViewById(R.id.home_pages_with_bottom_and_top_bottom_navigation_view)).setSelectedItemId(1);
        launcher.run(300);
        androidx.viewpager.widget.ViewPager pager = home.findViewById(R.id.home_pages_with_bottom_and_top_page_container);
        // Paging to 1 and back to 0 fires page selection for page 0. The fragment then in
        // R.id.fragment_container carries the inserted item under its ARG_MENU argument.
        pager.setCurrentItem(1);
        launcher.run(300);
        pager.setCurrentItem(0);
        launcher.run(300);
        Fragment sub = ((HomeActivity) home).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(balkans.title, ((MenuItem) sub.getArguments().getSerializable("ARG_MENU")).title);
    }

    @Test
    public void theRadiosHomeLetsGoOfItsPlayerReceiverWhenReplaced() {
        System.setProperty("stub.options", "has_bottom=true");
        // Under the boom93 flavour, this checks that no
        // MenuPagesWithBottomAndTop.RemoteControlReceiver is still registered once Settings has
        // replaced the home container.
        App.flavour = "boom93";
        Launcher launcher = new Launcher();
        Activity home = home(launcher);
        assertTrue(page(home) instanceof MenuPagesWithBottomAndTop);
        row(home, R.id.left_drawer, "Settings").performClick();
        launcher.run(300);
        for (var w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertTrue(!(w.broadcastReceiver instanceof MenuPagesWithBottomAndTop.RemoteControlReceiver));
    }

    @Test
    public void theRightDrawerAndTheHeaderMenuOpenMenuActivity() {
        Launcher launcher = new Launcher();
        Activity home = home(launcher);
        ((com.google.android.material.tabs.TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        launcher.run(300);
        row(home, R.id.right_drawer, "Europe").performClick();
        launcher.run(500);
        assertEquals(MenuActivity.class, launcher.current.getClass());
        launcher = new Launcher();
        home = home(launcher);
        ((HomeActivity) home).getMenu().performIdentifierAction(0, 0);
        launcher.run(500);
        assertEquals(MenuActivity.class, launcher.current.getClass());
    }

    @Test
    public void expandingAndCollapsingALeftItemKeepsTheSelectionThePageAndTheRightMenu() {
        StubServer.start();
        Launcher launcher = new Launcher();
        HomeActivity home = (HomeActivity) launcher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/?left_menu=1")), 2000);
        ((com.google.android.material.tabs.TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        launcher.run(300);
        // Expanding World's sub-categories adds rows to the drawer. Scrolling to position 13 binds
        // the Privacy row so row() can find it.
        View worldArrow = ((View) row(home, R.id.left_drawer, "World").getParent()).findViewById(R.id.drawer_item_subcategories_arrow);
        worldArrow.performClick();
        ((androidx.recyclerview.widget.RecyclerView) home.findViewById(R.id.left_drawer)).scrollToPosition(13);
        launcher.run(300);
        row(home, R.id.left_drawer, "Privacy").performClick();
        launcher.run(300);
        // The arrow is looked up again because the rows may have been rebound since the click, and
        // the old view may no longer be World's.
        worldArrow = ((View) row(home, R.id.left_drawer, "World").getParent()).findViewById(R.id.drawer_item_subcategories_arrow);
        worldArrow.performClick();
        launcher.run(300);
        assertTrue(page(home) instanceof BrowserFragment);
        assertTrue(((View) row(home, R.id.left_drawer, "Privacy").getParent()).isSelected());
        // row() throws when the title is absent, so this line asserts the right drawer still lists
        // Europe.
        row(home, R.id.right_drawer, "Europe");
        // Back from the browser page returns to MenuPagesFragment.
        home.onBackPressed();
        launcher.run(300);
        assertTrue(page(home) instanceof MenuPagesFragment);
    }

    /** Frames of the drawer's slide (Robolectric draws none by itself). */
    private static void slide(HomeActivity home) {
        // 40 frames of 20 ms cover 800 ms. Each computeScroll advances the drawer's scroller, and
        // the idle runs what that frame posted.
        for (int i = 0; i < 40; i++) {
            home.getDrawerLayout().computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void backClosesTheDrawerThenReturnsHomeThenLeaves() {
        Launcher launcher = new Launcher();
        HomeActivity home = (HomeActivity) home(launcher);
        row(home, R.id.left_drawer, "Settings").performClick();
        launcher.run(300);
        // The toolbar's home button opens the drawer. slide() runs the animation so isDrawerOpen
        // reports the end state.
        shadowOf(home).clickMenuItem(android.R.id.home);
        slide(home);
        assertTrue(home.getDrawerLayout().isDrawerOpen());
        // The first Back only closes the drawer and keeps Settings. The second returns to the home
        // page, and the third finishes the activity.
        home.onBackPressed();
        slide(home);
        assertTrue(!home.getDrawerLayout().isDrawerOpen() && page(home) instanceof SettingsFragment);
        home.onBackPressed();
        launcher.run(300);
        assertTrue(page(home) instanceof MenuPagesFragment);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
