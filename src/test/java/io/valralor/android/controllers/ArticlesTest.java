/*
 * Robolectric tests of the article screen, run against StubServer through Launcher. One test
 * covers a deep-linked article: its toolbar items (comments badge, save toggle, share chooser,
 * font size) and its survival of re-creation. Another follows a related-article call from the
 * page's JavaScript bridge into a two-page swipeable pager. The last covers the "krik" flavour's
 * share button and its delayed support banner. Static state is reset around each test:
 * LanguageManager's instance before, and App.flavour after.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import host.Launcher;
import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.articles.ArticlesActivity;
import io.valralor.android.utils.LanguageManager;
import io.valralor.android.controllers.saved.DBSavedArticles;
import io.valralor.android.utils.JSInterfaceBase;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {
    /** The language manager keeps the first context it is given; each test has a new application. */
    @Before
    public void freshLanguageManager() {
        // Clearing the static INSTANCE by reflection makes the next use build one for the current
        // test's application.
        ReflectionHelpers.setStaticField(LanguageManager.class, "INSTANCE", null);
    }

    @After
    public void dan() {
        // A test may switch the flavour to "krik", so it is set back to "dan" so later tests do
        // not inherit it.
        App.flavour = "dan";
    }

    static Intent link(String url) {
        // setPackage keeps the VIEW intent inside this app, so the app's own link handling
        // resolves it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    static WebView page(ArticlesActivity activity) {
        // The web view of whichever page the pager shows now.
        return activity.getCurrentFragment().getView().findViewById(R.id.webView);
    }

    @Test
    public void aLinkOpensTheArticleWithItsToolbar() {
        StubServer.start();
        Launcher launcher = new Launcher();
        ArticlesActivity activity = (ArticlesActivity) launcher.launch(link("https://news.example/article/1"), 2000);
        // Article HTML is loaded with loadDataWithBaseURL, so the headline is searched for in that
        // call's data.
        assertTrue(shadowOf(page(activity)).getLastLoadDataWithBaseURL().data.contains("Harbour bridge reopens after repairs"));
        assertTrue(Launcher.describe(activity).contains("Swipe left or right for the next article"));

        Menu menu = activity.toolbar.getMenu();
        assertTrue(menu.findItem(R.id.action_comments).isVisible());
        // The comments action view carries a badge whose text is the count for article 1, here 3.
        assertEquals("3", ((TextView) menu.findItem(R.id.action_comments).getActionView().findViewById(R.id.badge_counter)).getText());
        assertTrue(menu.findItem(R.id.action_share).isVisible());

        // the star saves the article and a second tap removes it
        menu.performIdentifierAction(R.id.action_save, 0);
        // The save item toggles the article's row in DBSavedArticles by id.
        assertNotNull(DBSavedArticles.getInstance(activity).getByID("1"));
        menu.performIdentifierAction(R.id.action_save, 0);
        assertNull(DBSavedArticles.getInstance(activity).getByID("1"));

        menu.performIdentifierAction(R.id.action_share, 0);
        // Share starts a chooser, and the send intent with the address sits in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://news.example/article/1", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        menu.performIdentifierAction(R.id.action_font_size, 0);
        ListView sizes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int before = page(activity).getSettings().getTextZoom();
        // Clicks the last entry of the size list. The web view's text zoom must end above its
        // earlier value.
        shadowOf(sizes).performItemClick(sizes.getCount() - 1);
        assertTrue(page(activity).getSettings().getTextZoom() > before);

        // re-created (as on rotation), the screen acts on the page its pager restored
        ActivityController<ArticlesActivity> again = Robolectric.buildActivity(ArticlesActivity.class, activity.getIntent()).setup();
        launcher.run(1500);
        StubServer.start().stop();
        again.recreate();
        assertTrue(again.get().getCurrentFragment().isAdded());
    }

    @Test
    public void aRelatedLinkOpensPagesToSwipe() throws Exception {
        StubServer.start();
        Launcher launcher = new Launcher();
        ArticlesActivity first = (ArticlesActivity) launcher.launch(link("https://news.example/article/1"), 2500);
        // The page exposes the JavaScript bridge under the name "WAI". Calling openArticle(2) on
        // it acts as a related-article link.
        JSInterfaceBase wai = (JSInterfaceBase) shadowOf(page(first)).getJavascriptInterface("WAI");
        wai.openArticle(2);
        launcher.run(1500);
        ArticlesActivity second = (ArticlesActivity) launcher.current;
        assertTrue(shadowOf(page(second)).getLastLoadDataWithBaseURL().data.contains("City council approves new budget"));
        ViewPager pager = second.findViewById(R.id.pager);
        // The new screen's pager has two pages. Page 1 is article 1, the one the link came from,
        // and swiping there loads its HTML and keeps the comments item.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        launcher.run(1000);
        assertEquals(1, second.getCurrentFragment().getArticleDetails().id);
        assertTrue(shadowOf(page(second)).getLastLoadDataWithBaseURL().data.contains("Harbour bridge"));
        assertTrue(second.toolbar.getMenu().findItem(R.id.action_comments).isVisible());
    }

    @Test
    public void krikSharesAndAsksForSupportOnTheThirdArticle() {
        App.flavour = "krik";
        StubServer.start();
        // The "articlepopup" counter starts at 2, so opening this article makes it the third.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("articlepopup", 2).apply();
        Launcher launcher = new Launcher();
        ArticlesActivity activity = (ArticlesActivity) launcher.launch(link("https://news.example/article/3"), 2500);
        View banner = activity.findViewById(R.id.bottom_navigation);
        // The support banner is hidden right after opening.
        assertFalse(banner.isShown());
        launcher.run(1000);
        activity.findViewById(R.id.fab_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://news.example/article/3", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Advances the main looper clock by 10 s so delayed posts run. The banner is then shown,
        // and the counter has been reset to 0.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertTrue(banner.isShown());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(App.INSTANCE).getInt("articlepopup", -1));
        // The banner's support button opens BrowserActivity, and its cancel button hides the
        // banner again.
        activity.findViewById(R.id.support_krik).performClick();
        launcher.run(1000);
        assertEquals(BrowserActivity.class, launcher.current.getClass());
        activity.findViewById(R.id.cancel_article_banner).performClick();
        assertFalse(banner.isShown());
    }
}
